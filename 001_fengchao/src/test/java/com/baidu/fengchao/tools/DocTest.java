/*
 * Checks the API document that RPCServiceHandler.init writes. Each test builds a context holding
 * DocService, feeds init a doc configuration through a substituted context class loader, and
 * parses the resulting XML with dom4j. The nested types cover primitives, generic lists, maps,
 * arrays, a self-referencing class and a static field.
 */
package com.baidu.fengchao.tools;

import static org.junit.Assert.*;

import com.baidu.fengchao.sun.base.*;
import com.baidu.fengchao.tools.annotation.RPCMethod;
import com.baidu.fengchao.tools.annotation.RPCService;
import com.baidu.fengchao.tools.conf.Permission;
import com.baidu.fengchao.tools.doc.DocUtils;
import com.baidu.fengchao.tools.init.RPCServiceHandler;

import java.io.*;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class DocTest {

	/**
	 * next refers back to Item, so the document has to stop expanding it; the test expects an
	 * empty next element.
	 */
	public static class Item { public String s; public Item next; }

	public static class Query { public int id; public List<String> tags; public Map<String, Item> byName; public Item[] items; }

	/**
	 * Static fields are left out of the document, so only total appears.
	 */
	public static class Result implements Serializable { public static int IGNORED; public long total; }

	@RPCService(serviceName = "docs", permission = Permission.INNER)
	public static class DocService {
		/**
		 * Documented under the method name find, not search.
		 */
		@RPCMethod(methodName = "find")
		public BaseResponse<Result> search(BaseRequestUser u, Query q, BaseRequestOptions o) { return null; }
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs init with drapimount_doc.properties replaced by the given text. */
	static void initWith(final String props) {
		AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(DocService.class);
		Thread t = Thread.currentThread();
		ClassLoader old = t.getContextClassLoader();
		// Any lookup of drapimount_doc.properties through getResourceAsStream gets the given text,
		// as PropertiesUtils.read does through the context loader; other names go to the original
		// loader.
		t.setContextClassLoader(new ClassLoader(old) {
			public InputStream getResourceAsStream(String name) {
				return name.equals("drapimount_doc.properties") ? new ByteArrayInputStream(props.getBytes())
						: super.getResourceAsStream(name);
			}
		});
		try {
			RPCServiceHandler.init(ctx);
		} finally {
			// Restored even when init throws, so later tests see the normal loader.
			t.setContextClassLoader(old);
			ctx.close();
		}
	}

	@Test
	public void initWritesXmlDocToDocPath() throws Exception {
		File doc = new File(tmp.getRoot(), "api.xml");
		// Backslashes act as escapes in properties text, so the path is written with forward
		// slashes to keep its separators.
		initWith("needDoc=true\ndocType=xml\ndocPath=" + doc.getPath().replace('\\', '/'));
		Element service = new SAXReader().read(doc).getRootElement().element("SERVICE");
		assertEquals("docs", service.attributeValue("name"));
		assertEquals("INNER", service.attributeValue("permission"));
		Element method = service.element("METHODS").element("METHOD");
		assertEquals("find", method.attributeValue("name"));
		Element in = method.element("INPUT").element("Query");
		assertEquals("id", in.element("int").attributeValue("name"));
		assertEquals("String", in.element("List").attributeValue("class"));
		Element map = in.element("Map");
		assertEquals("String", map.element("KEY").attributeValue("class"));
		assertEquals("s", map.element("VALUE").element("String").attributeValue("name"));
		Element next = map.element("VALUE").element("Item");
		assertEquals("next", next.attributeValue("name"));
		assertTrue(next.elements().isEmpty());
		Element arr = in.element("ARRAY");
		assertEquals("items", arr.attributeValue("name"));
		assertEquals("Item", arr.attributeValue("class"));
		Element out = method.element("OUTPUT").element("Result");
		assertEquals(1, out.elements().size());
		assertEquals("total", out.element("long").attributeValue("name"));
	}

	@Test
	public void missingFolderFallsBackToDefaultPath() throws Exception {
		// The fallback file is doc.xml in the parent of the classpath root. It is deleted first so
		// that the assertion reads a file written by this run.
		File def = new File(new File(DocUtils.class.getResource("/").getPath()).getParent(), "doc.xml");
		def.delete();
		File missing = new File(tmp.getRoot(), "none/api.xml");
		// Upper-case TRUE and XML must still turn on the XML document.
		initWith("needDoc=TRUE\ndocType=XML\ndocPath=" + missing.getPath().replace('\\', '/'));
		assertFalse(missing.exists());
		assertEquals("docs", new SAXReader().read(def).getRootElement().element("SERVICE").attributeValue("name"));
		def.delete();
	}
}

/*
 * Pretty-prints an XML string with dom4j: the text is parsed into a document and written back with
 * indentation and line breaks.
 */
package com.baidu.fengchao.tools.util;

import java.io.IOException;
import java.io.StringWriter;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * XML工具类
 */
public class XmlUtils {

    private XmlUtils() {
    }

    /**
     * 格式化xml文本(缩进换行)
     */
    public static String tran(String xml) throws IOException {
        StringWriter sw = new StringWriter();
        XMLWriter writer = new XMLWriter(sw, OutputFormat.createPrettyPrint());
        try {
            writer.write(DocumentHelper.parseText(xml));
        } catch (DocumentException e) {
            throw new IOException("invalid xml: " + e.getMessage());
        }
        // Closing flushes the writer into sw before its text is read.
        writer.close();
        return sw.toString();
    }
}

/*
 * Builds an XML description of RPC services by reflection. makeDoc dispatches on the format, and
 * printXML walks each service instance's annotated methods, describing each method's input
 * parameter and generic return type as trees of fields. genTreeFromClass, genTreeFromField and
 * genTreeFromType recurse into one another over fields, arrays, maps and collections, and stop at
 * classes from the bootstrap loader. They share the static expanding set, which holds the classes
 * on the current recursion path; all three run only inside the synchronized printXML, so one
 * thread at a time touches the set. The finished document passes through XmlUtils.tran and is
 * written to a file, with a default path beside the classpath root.
 */
package com.baidu.fengchao.tools.doc;

import com.baidu.fengchao.tools.annotation.RPCMethod;
import com.baidu.fengchao.tools.annotation.RPCService;
import com.baidu.fengchao.tools.conf.DocConstant;
import com.baidu.fengchao.tools.conf.DocType;
import com.baidu.fengchao.tools.util.RPCUtils;
import com.baidu.fengchao.tools.util.XmlUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 后续增加doc类别
 */
public class DocUtils {
    private static Logger log = Logger.getLogger(DocUtils.class);

    /** The classes being expanded on the current path, so that a class that holds itself ends. */
    private static final Set<Class<?>> expanding = new HashSet<Class<?>>();

    /**
     * 生成服务接口说明文档
     * @param instanceMap 服务实例
     * @param type doc 类型
     * @param docPath doc文件路径，包括文件名
     */
    public static void makeDoc(Map<String, Object> instanceMap, DocType type, String docPath) {
        // TXT and HTML only log a line, so XML is the only format that writes anything.
        switch (type) {
            case XML:
                printXML(instanceMap, docPath);
                break;
            case TXT:
                printTXT(instanceMap, docPath);
                break;
            case HTML:
                printHTML(instanceMap, docPath);
                break;
            default:
                break;
        }
    }

    private static void printTXT(Map<String, Object> instanceMap, String path) {
        log.info("no txt");
    }

    private static void printHTML(Map<String, Object> instanceMap, String path) {
        log.info("no html");
    }

    /**
     * Synchronized on the class so that concurrent runs never share the expanding set in the
     * middle of a walk.
     */
    private static synchronized void printXML(Map<String, Object> instanceMap, String path) {
        try {
            Document doc = DocumentHelper.createDocument();
            Element api = doc.addElement(DocConstant.API);
            Collection<Object> instances = instanceMap.values();
            for (Object instance : instances) {
                Element service = api.addElement(DocConstant.SERVICE);
                Class<?> targetClass = RPCUtils.getTargetClass(instance);
                // Each instance's target class is expected to carry RPCService, since the
                // annotation is dereferenced directly.
                RPCService annotation = targetClass.getAnnotation(RPCService.class);
                String serviceName = annotation.serviceName();
                // A blank or whitespace-only service name falls back to the simple class name.
                if (serviceName == null || serviceName.trim().equals("")) {
                    serviceName = targetClass.getSimpleName();
                }
                service.addAttribute("name", serviceName).addAttribute("permission", annotation.permission().toString());
                Element methods = service.addElement(DocConstant.METHODS);
                // getMethods returns public methods, including inherited ones; only those marked
                // RPCMethod are documented.
                Method[] ms = targetClass.getMethods();
                for (Method m : ms) {
                    RPCMethod rpcMethod = m.getAnnotation(RPCMethod.class);
                    if (rpcMethod != null) {
                        Element method = methods.addElement(DocConstant.METHOD);
                        String methodName = rpcMethod.methodName();
                        if (methodName == null || methodName.trim().equals("")) {
                            methodName = m.getName();
                        }
                        method.addAttribute("name", methodName);
                        Element input = method.addElement(DocConstant.INPUT);
                        // The second parameter is documented as the input, so every annotated
                        // method needs at least two parameters.
                        Class<?> in = m.getParameterTypes()[1];
                        genTreeFromClass(input, in, null);
                        Element output = method.addElement(DocConstant.OUTPUT);
                        // The return type must be generic, with a plain class as its first type
                        // argument: for a return type Resp<UserDTO>, UserDTO is documented as the
                        // output.
                        ParameterizedType mType = (ParameterizedType)m.getGenericReturnType();
                        Class<?> out = (Class<?>)mType.getActualTypeArguments()[0];
                        genTreeFromClass(output, out, null);
                    }
                }
            }
            // The default target is doc.xml in the parent of the classpath root: a root of
            // /app/classes/ gives /app/doc.xml.
            String defaultPath = new File(DocUtils.class.getResource("/").getPath()).getParent()+ "/doc.xml";
            // Backslashes become slashes so that the folder test below can split on "/".
            defaultPath = StringUtils.replace(defaultPath, "\\", "/");
            if (path == null) {
                path = defaultPath;
            } else {
                path = StringUtils.replace(path, "\\", "/");
                // Only the folder part is checked. For d:\out\api.xml the folder d:/out must
                // exist, or the default path is used instead.
                File folder = new File(StringUtils.substringBeforeLast(path, "/"));
                if (!folder.exists()) {
                    path = defaultPath;
                }
            }
            System.out.println(path);
            File file = new File(path);
            OutputStream out = null;
            try {
                // If opening the file fails, the default path is tried once. A failure there
                // leaves as FileNotFoundException, which is caught below and printed.
                out = new FileOutputStream(file);
            } catch (Exception e) {
            	//无法写入时，写入到默认路径
            	log.info(path+" is not exist");
            	file =  new File(defaultPath);
            	out=new FileOutputStream(file);
            }
            try {
                // The serialized XML goes through XmlUtils.tran before writing, and the finally
                // block closes the stream even if writing fails.
                IOUtils.write(XmlUtils.tran(doc.asXML()), out);
            } finally {
                out.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Prints whether the fixed path c:/ exists on this machine.
     */
    public static void main(String [] args){
    	String path="c:/";
    	File f=new File(path);
    	System.out.println(f.exists());
    }
    /**
     * Wraps the class's fields in an element named after the class's simple name. Only fields
     * declared on the class itself are walked: superclass fields and static fields are left out.
     * Marking the class as expanding first means a field of the same type is named but not
     * expanded.
     */
    private static void genTreeFromClass(Element element, Class<?> clazz, String name) {
        element = element.addElement(clazz.getSimpleName());
        expanding.add(clazz);
        Field[] fs = clazz.getDeclaredFields();
        for (Field f : fs) {
            if (!Modifier.isStatic(f.getModifiers())) {// 除去static变量
                genTreeFromField(element, f);
            }
        }
        expanding.remove(clazz);
    }

    private static void genTreeFromField(Element element, Field field) {
        // Branches are tried in order: arrays, maps, Vector, other collections, bootstrap classes,
        // then everything else. Vector comes before Collection because a Vector is also a
        // Collection.
        Class<?> clazz = field.getType();
        String name = field.getName();
        if (clazz == null) {
            return;
        } else if (clazz.isArray()) {
            element = element.addElement(DocConstant.ARRAY).addAttribute("name", name);
            // A generic component such as List<String>[] keeps its type arguments, while a plain
            // String[] yields the component class String.
            Type type = field.getGenericType() instanceof GenericArrayType
                    ? ((GenericArrayType)field.getGenericType()).getGenericComponentType() : clazz.getComponentType();
            genTreeFromType(element, type);
        } else if (Map.class.isAssignableFrom(clazz)) {
            // Map, Vector and Collection fields must be declared with type arguments, since their
            // generic type is cast to ParameterizedType. For example, Map<String, List<Long>> tags
            // becomes <Map name="tags"><KEY class="String"/><VALUE><List
            // class="Long"/></VALUE></Map>.
            ParameterizedType mType = (ParameterizedType)field.getGenericType();
            element = element.addElement(clazz.getSimpleName()).addAttribute("name", name);
            Type keyType = mType.getActualTypeArguments()[0];
            Element key = element.addElement(DocConstant.KEY);
            genTreeFromType(key, keyType);
            Type valueType = mType.getActualTypeArguments()[1];
            Element value = element.addElement(DocConstant.VALUE);
            genTreeFromType(value, valueType);
        } else if (Vector.class.isAssignableFrom(clazz)) {
            ParameterizedType mType = (ParameterizedType)field.getGenericType();
            element = element.addElement(clazz.getSimpleName()).addAttribute("name", name);
            Type elementType = mType.getActualTypeArguments()[0];
            genTreeFromType(element, elementType);
        } else if (Collection.class.isAssignableFrom(clazz)) {
            ParameterizedType mType = (ParameterizedType)field.getGenericType();
            element = element.addElement(clazz.getSimpleName()).addAttribute("name", name);
            Type elementType = mType.getActualTypeArguments()[0];
            genTreeFromType(element, elementType);
        } else if (isJdkClass(clazz)) {
            // Bootstrap classes, including primitives, String and the boxed numbers, are leaves
            // that record only the type name and the field name.
            element.addElement(clazz.getSimpleName()).addAttribute("name", name);
        } else {
            // Any other class is expanded field by field, recursively, unless it is already being
            // expanded above this field (a tree node, a cycle of types): then it is only named.
            element = element.addElement(clazz.getSimpleName()).addAttribute("name", name);
            // For example, when class Node { Node next; } is documented, next becomes <Node
            // name="next"/> and stops there, because Node is already in the set.
            if (!expanding.add(clazz)) {
                return;
            }
            Field[] fs = clazz.getDeclaredFields();
            for (Field f : fs) {
                if (!Modifier.isStatic(f.getModifiers())) {// 除去static变量
                    genTreeFromField(element, f);
                }
            }
            expanding.remove(clazz);
        }
    }

    /**
     * Unlike genTreeFromField, this writes plain classes and maps as a class attribute on the
     * given element rather than as a child element.
     */
    private static void genTreeFromType(Element element, Type type) {
        // 三种情况：1参数化类型，即范型类型，2原生类型，一般到普通类到底了，3是GenericArrayType类型；其他类型只记录日志
        if (type instanceof ParameterizedType) {
            ParameterizedType pType = (ParameterizedType)type;
            Class<?> clazz = (Class<?>)pType.getRawType();
            // Only maps and collections are handled here; any other parameterized raw type leaves
            // the element unchanged.
            if (Map.class.isAssignableFrom(clazz)) {
                element.addAttribute("class", clazz.getSimpleName());
                Type keyType = pType.getActualTypeArguments()[0];
                Element key = element.addElement(DocConstant.KEY);
                genTreeFromType(key, keyType);
                Type valueType = pType.getActualTypeArguments()[1];
                Element value = element.addElement(DocConstant.VALUE);
                genTreeFromType(value, valueType);
            } else if (Vector.class.isAssignableFrom(clazz)) {
                type = pType.getActualTypeArguments()[0];
                element = element.addElement(clazz.getSimpleName());
                genTreeFromType(element, type);
            } else if (Collection.class.isAssignableFrom(clazz)) {
                element = element.addElement(clazz.getSimpleName());
                Type elementType = pType.getActualTypeArguments()[0];
                genTreeFromType(element, elementType);
            }
        } else if (type instanceof Class) {
            Class<?> clazz = (Class<?>)type;
            element.addAttribute("class", clazz.getSimpleName());
            // Bootstrap classes stop at the attribute. Other classes are expanded unless they are
            // already on the current path, and they are unmarked afterwards.
            if (!isJdkClass(clazz) && expanding.add(clazz)) {
                Field[] fs = clazz.getDeclaredFields();
                for (Field f : fs) {
                    if (!Modifier.isStatic(f.getModifiers())) {// 除去static变量
                        genTreeFromField(element, f);
                    }
                }
                expanding.remove(clazz);
            }
        } else if (type instanceof GenericArrayType) {
            GenericArrayType gType = (GenericArrayType)type;
            type = gType.getGenericComponentType();
            element = element.addElement(DocConstant.ARRAY);
            genTreeFromType(element, type);
        } else {
            // Type variables and wildcards, such as T in List<T> or ? in List<?>, reach this
            // branch.
            log.info(type);
        }
    }

    private static boolean isJdkClass(Class<?> clazz) {
        // String's loader is the bootstrap loader, reported as null; primitives also report null,
        // so they count here too. Classes from the extension or application loaders give false.
        if (clazz.getClassLoader() == "".getClass().getClassLoader()) {
            return true;
        } else {
            return false;
        }
    }
}

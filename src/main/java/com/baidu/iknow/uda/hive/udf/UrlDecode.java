/*
 * Decodes a URL-encoded string with URLDecoder and returns a writable Text. A null input returns
 * null. Malformed percent escapes also return null instead of failing the query.
 */
package com.baidu.iknow.uda.hive.udf;

import com.google.common.base.Joiner;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorUtils;
import org.apache.hadoop.io.Text;

/**
 * url decode.
 */
public class UrlDecode extends GenericUDF {

    private ObjectInspector[] inspectors;

    @Override
    public ObjectInspector initialize(ObjectInspector[] arguments) throws UDFArgumentException {
        // Only the inspector at index 0 is read; extra arguments are ignored.
        this.inspectors = arguments;
        return PrimitiveObjectInspectorFactory.writableStringObjectInspector;
    }

    /**
     * url decode使用UTF-8.
     */
    @Override
    public Object evaluate(DeferredObject[] arguments) throws HiveException {
        String content = PrimitiveObjectInspectorUtils.getString(arguments[0].get(),
                (PrimitiveObjectInspector) inspectors[0]);
        if (content == null) {
            return null;
        }

        try {
            // URLDecoder also turns "+" into a space, so "a+b%20c" decodes to "a b c".
            return new Text(URLDecoder.decode(content, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this path is not expected in
            // practice.
            throw new HiveException(e);
        } catch (IllegalArgumentException e) {
            // Malformed input such as "%zz" or a trailing "%" lands here and yields null.
            return null;
        }
    }

    @Override
    public String getDisplayString(String[] children) {
        return "url_decode(" + Joiner.on(",").join(children) + ")";
    }
}

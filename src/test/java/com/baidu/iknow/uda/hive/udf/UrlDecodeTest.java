/*
 * Checks that UrlDecode turns percent-encoded UTF-8 text into a string, and that it returns null
 * rather than throwing for null or malformed input.
 */
package com.baidu.iknow.uda.hive.udf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.apache.hadoop.hive.ql.udf.generic.GenericUDF.DeferredJavaObject;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF.DeferredObject;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorUtils;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.io.Text;
import org.junit.Test;

public class UrlDecodeTest {
    @Test
    public void decodesUtf8() throws Exception {
        UrlDecode udf = new UrlDecode();
        ObjectInspector result = udf.initialize(
                new ObjectInspector[] {PrimitiveObjectInspectorFactory.writableStringObjectInspector});
        // %20 and + both become a space, and the three bytes %E4%BD%A0 decode as UTF-8 to the
        // single character 你.
        Object decoded = udf.evaluate(new DeferredObject[] {new DeferredJavaObject(new Text("a%20b+%E4%BD%A0"))});
        assertEquals("a b 你", ObjectInspectorUtils.copyToStandardJavaObject(decoded, result));
    }

    @Test
    public void nullOrMalformedInputGivesNull() throws Exception {
        UrlDecode udf = new UrlDecode();
        udf.initialize(new ObjectInspector[] {PrimitiveObjectInspectorFactory.writableStringObjectInspector});
        assertNull(udf.evaluate(new DeferredObject[] {new DeferredJavaObject(null)}));
        // "100%" ends with a percent sign that lacks its two hex digits, so it is malformed and
        // the expected result is null.
        assertNull(udf.evaluate(new DeferredObject[] {new DeferredJavaObject(new Text("100%"))}));
    }
}

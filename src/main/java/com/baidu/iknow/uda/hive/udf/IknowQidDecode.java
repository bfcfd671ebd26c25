/*
 * Maps a qid argument to IknowQidUtils.decode of it and returns a writable long. Null input, or
 * input that cannot be read as a number, gives 0 rather than null.
 */
package com.baidu.iknow.uda.hive.udf;

import com.baidu.iknow.uda.hive.udf.model.IknowQidUtils;
import com.google.common.base.Joiner;

import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorUtils;
import org.apache.hadoop.io.LongWritable;

/**
 * decode qid.
 */
public class IknowQidDecode extends GenericUDF {
    /**
     * Saved in initialize and used in evaluate to read the first argument as a long, whatever
     * primitive type it arrives as.
     */
    private ObjectInspector[] inspectors;

    @Override
    public ObjectInspector initialize(
            ObjectInspector[] arguments) throws UDFArgumentException {
        this.inspectors = arguments;
        return PrimitiveObjectInspectorFactory.writableLongObjectInspector;
    }

    @Override
    public Object evaluate(
            GenericUDF.DeferredObject[] arguments) throws HiveException {
        // A null qid yields 0, the same value as unparsable input, so callers cannot tell the two
        // apart.
        if (arguments[0].get() == null) {
            return new LongWritable(0);
        }
        try {
            // A string argument such as "abc" throws NumberFormatException here, which the catch
            // below turns into 0.
            long qid = PrimitiveObjectInspectorUtils.getLong(
                    arguments[0].get(), (PrimitiveObjectInspector) inspectors[0]);

            return new LongWritable(IknowQidUtils.decode(qid));
        } catch (NumberFormatException e) {
            return new LongWritable(0);
        }
    }

    @Override
    public String getDisplayString(String[] children) {
        return "iknow_qid_decode(" + Joiner.on(",").join(children) + ")";
    }
}

/*
 * Explodes a map into one row per entry, carrying along the leading columns. initialize works out
 * the layout from the arguments. It excludes an int last argument as the index offset, treats
 * every argument before the map as a shared column, and requires the argument right after them to
 * be a map. process copies the shared values into a reused array, then forwards key, value and a
 * running index for each entry. initialize must run before process because process depends on
 * shareSize, mapInspector and forwardObj.
 */
package com.baidu.iknow.uda.hive.udf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDTF;
import org.apache.hadoop.hive.serde2.objectinspector.MapObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.IntObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;

/**
 * transpose map.
 * Leading columns are copied to every row, followed by key, value and index;
 * an optional trailing int argument offsets the index.
 */
public class Transpose extends GenericUDTF {
    private transient MapObjectInspector mapInspector  = null;
    private transient IntObjectInspector offsetInspector = null;
    private transient Object[]           forwardObj;
    /**
     * Number of leading pass-through columns; it is also the position of the map argument in each
     * row.
     */
    private int                 shareSize      = 0;

    @Override
    public StructObjectInspector initialize(ObjectInspector[] args) throws UDFArgumentException {
        List<String> fields = new ArrayList<String>();
        List<ObjectInspector> types = new ArrayList<ObjectInspector>();
        shareSize = 0;

        if (args.length != 1) {
            // For transpose(a, b, m, 5) the int at index 3 becomes the offset, length drops to 2,
            // and a and b become id0 and id1 with the map at index 2.
            int length = args.length - 1;
            if (args[length] instanceof IntObjectInspector) {
                offsetInspector = (IntObjectInspector) args[length--];
            }
            for (int i = 0; i < length; i++) {
                fields.add("id" + i);
                types.add(args[i]);
                shareSize++;
            }
        }
        // Shared columns plus three slots for key, value and index, so forwardObj is 5 long in
        // that example.
        forwardObj = new Object[shareSize + 3];
        // With a single argument shareSize is 0, so that argument itself must be the map.
        if (args[shareSize] instanceof MapObjectInspector) {
            mapInspector = (MapObjectInspector) args[shareSize];
            fields.add("key");
            fields.add("value");
            fields.add("index");

            types.add(PrimitiveObjectInspectorFactory
                    .getPrimitiveJavaObjectInspector(PrimitiveObjectInspector.
                            PrimitiveCategory.STRING));
            types.add(PrimitiveObjectInspectorFactory
                    .getPrimitiveJavaObjectInspector(PrimitiveObjectInspector.
                            PrimitiveCategory.STRING));
            // The index column is declared as a string; process writes it with String.valueOf.
            types.add(PrimitiveObjectInspectorFactory
                    .getPrimitiveJavaObjectInspector(PrimitiveObjectInspector.
                            PrimitiveCategory.STRING));
            return ObjectInspectorFactory.getStandardStructObjectInspector(fields, types);
        }
        throw new UDFArgumentException("last args of transpose must be map type");
    }

    @Override
    public void process(Object[] args) throws HiveException {
        // forwardObj.length - 3 equals shareSize, so only the shared columns are copied.
        for (int i = 0; i < forwardObj.length - 3; i++) {
            forwardObj[i] = args[i];
        }
        Map<?, ?> map = mapInspector.getMap(args[shareSize]);
        // A null map emits nothing, so the row disappears from the output.
        if (map == null) {
            return;
        }
        int rank = 1;
        // True only when an offset argument follows the map; with offset 5 the indices run 6, 7
        // and so on.
        if (args.length > shareSize + 1) {
            rank += (Integer) offsetInspector.getPrimitiveJavaObject(args[shareSize + 1]);
        }
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // The two-argument Objects.toString keeps a null key or value as null instead of the
            // text "null".
            forwardObj[shareSize] = Objects.toString(entry.getKey(), null);
            forwardObj[shareSize + 1] = Objects.toString(entry.getValue(), null);
            forwardObj[shareSize + 2] = String.valueOf(rank++);
            // Rows come out in the map's own iteration order, so the index reflects that order,
            // not a sort.
            forward(forwardObj);
        }
    }

    @Override
    public String toString() {
        return "transpose";
    }

    @Override
    public void close() throws HiveException {
    }
}

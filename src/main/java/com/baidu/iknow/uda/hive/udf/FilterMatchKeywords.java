/*
 * Emits one row for each keyword that a TrieTree finds in the text of the second argument. Each
 * row is the input row with its first column replaced by the matched word. The keyword file named
 * by the first argument is loaded once, on the first process call, and that tree serves every
 * later row. A row with no matches produces no output.
 */
package com.baidu.iknow.uda.hive.udf;

import com.baidu.iknow.uda.hive.udf.model.TrieTree;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDTF;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.StringObjectInspector;

/**
 * explode words matched by TrieTree.
 */
public class FilterMatchKeywords extends GenericUDTF {
    private transient ObjectInspector[]         inspectors;
    /**
     * Stays null until the first row arrives, so the file path is read from that first row only.
     */
    private transient TrieTree          tree;

    @Override
    public StructObjectInspector initialize(ObjectInspector[] args) throws UDFArgumentException {
        List<String> fields = new ArrayList<String>();
        List<ObjectInspector> types = new ArrayList<ObjectInspector>();
        this.inspectors = args;
        // col0 is always a Java string because it carries the matched keyword, not the path that
        // came in.
        fields.add("col0");
        types.add(PrimitiveObjectInspectorFactory
                .getPrimitiveJavaObjectInspector(PrimitiveObjectInspector.PrimitiveCategory.STRING));
        // Columns 1 and up reuse the input inspectors, so the forwarded values keep their original
        // representation.
        for (int i = 1; i < args.length; i++) {
            fields.add("col" + i);
            types.add(args[i]);
        }
        return ObjectInspectorFactory.getStandardStructObjectInspector(fields, types);
    }

    @Override
    public void process(Object[] args) throws HiveException {
        String content = ((StringObjectInspector) inspectors[1])
                .getPrimitiveJavaObject(args[1]);
        if (tree == null) {
            String pathname = ((StringObjectInspector) inspectors[0])
                    .getPrimitiveJavaObject(args[0]);
            tree = new TrieTree();
            try {
                // A missing or unreadable keyword file fails the query through the HiveException
                // below.
                tree.loadKeywords(pathname);
            } catch (IOException e) {
                throw new HiveException(e);
            }
        }
        for (String word : tree.matchKeywords(content)) {
            // The input array itself is overwritten and forwarded, so col1 and later line up with
            // args[1] and later without copying; a row matching two words yields two rows.
            args[0] = word;
            forward(args);
        }
    }

    @Override
    public void close() throws HiveException {
    }
}

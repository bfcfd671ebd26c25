/*
 * Reads a UTF-8 text file whose path is the first argument and emits one (origin_qid, decode_qid)
 * row for each line that yields a nonzero number. initialize keeps the argument inspectors and
 * declares two long output columns. process then takes an optional mode from the second argument,
 * "qid" by default or "url". It turns each line into a number, either by parsing the whole line or
 * by taking the digits of a question URL, and forwards that number with its IknowQidUtils.decode
 * value. Lines that give 0, or that match nothing in the chosen mode, produce no row.
 */
package com.baidu.iknow.uda.hive.udf;

import com.baidu.iknow.uda.hive.udf.model.IknowQidUtils;
import com.google.common.base.Objects;
import com.google.common.io.Files;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDTF;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorUtils;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.StringObjectInspector;

/**
 * extract qid
 */
public class ExtractLocalQid extends GenericUDTF {
    private static final Charset CHARSET = Charset.forName("UTF-8");
    private transient ObjectInspector[] inspectors;
    /**
     * Reused for every forwarded row; index 0 is the parsed number and index 1 its decoded form.
     */
    private final transient Object[] forwardObj = new Object[2];

    @Override
    public StructObjectInspector initialize(ObjectInspector[] argOIs) throws UDFArgumentException {
        List<String> fields = new ArrayList<String>();
        List<ObjectInspector> types = new ArrayList<ObjectInspector>();
        fields.add("origin_qid");
        fields.add("decode_qid");
        types.add(PrimitiveObjectInspectorFactory
                .getPrimitiveJavaObjectInspector(
                        PrimitiveObjectInspector.PrimitiveCategory.LONG));
        types.add(PrimitiveObjectInspectorFactory
                .getPrimitiveJavaObjectInspector(
                        PrimitiveObjectInspector.PrimitiveCategory.LONG));
        // process reads the file path and the optional mode through these inspectors, so
        // initialize must run first.
        this.inspectors = argOIs;
        return ObjectInspectorFactory.getStandardStructObjectInspector(fields,
                types);
    }

    @Override
    public void process(Object[] args) throws HiveException {
        String type = "qid";
        Pattern pattern = Pattern.compile(
                "^https?://zhidao\\.baidu\\.com/question/(\\d+)(\\.html)?$");
        // With a single argument the mode stays "qid"; any mode other than "qid" or "url" leaves
        // origin at 0 for every line, so nothing is emitted.
        if (args.length == 2) {
            type = PrimitiveObjectInspectorUtils.getString(
                    args[1], (PrimitiveObjectInspector) inspectors[1]);
        }
        String path = ((StringObjectInspector) inspectors[0])
                .getPrimitiveJavaObject(args[0]);
        try (BufferedReader bufferedReader =
                     Files.asCharSource(new File(path), CHARSET).openBufferedStream()) {
            while (bufferedReader.ready()) {
                String line = bufferedReader.readLine();
                // Zero marks "no usable number", for example a URL line that fails the pattern.
                long origin = 0;
                if (Objects.equal(type, "qid")) {
                    origin = Long.parseLong(line);
                } else if (Objects.equal(type, "url")) {
                    Matcher matcher = pattern.matcher(line);
                    if (matcher.matches()) {
                        origin = Long.parseLong(matcher.group(1));
                    }
                }
                // Doubles as the filter: a line whose value is literally 0 is dropped as well.
                if (origin != 0) {
                    forwardObj[0] = origin;
                    forwardObj[1] =  IknowQidUtils.decode(origin);
                    forward(forwardObj);
                }
            }
        } catch (IOException e) {
            // A failure opening or reading the file aborts the query as a HiveException.
            throw new HiveException(e);
        }
    }

    @Override
    public void close() throws HiveException {
    }
}

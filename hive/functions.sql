-- Registers the iknow functions in a Hive session:
--   hive --hivevar iknow_jar=/path/to/iknow-hive-udf-1.0-SNAPSHOT.jar -i functions.sql
ADD JAR ${hivevar:iknow_jar};
CREATE TEMPORARY FUNCTION iknow_qid_encode AS 'com.baidu.iknow.uda.hive.udf.IknowQidEncode';
CREATE TEMPORARY FUNCTION iknow_qid_decode AS 'com.baidu.iknow.uda.hive.udf.IknowQidDecode';
CREATE TEMPORARY FUNCTION url_decode AS 'com.baidu.iknow.uda.hive.udf.UrlDecode';
CREATE TEMPORARY FUNCTION row_number AS 'com.baidu.iknow.uda.hive.udf.RowNumber';
CREATE TEMPORARY FUNCTION match_keywords AS 'com.baidu.iknow.uda.hive.udf.MatchKeywords';
CREATE TEMPORARY FUNCTION filter_match_keywords AS 'com.baidu.iknow.uda.hive.udf.FilterMatchKeywords';
CREATE TEMPORARY FUNCTION transpose AS 'com.baidu.iknow.uda.hive.udf.Transpose';
CREATE TEMPORARY FUNCTION extract_local_qid AS 'com.baidu.iknow.uda.hive.udf.ExtractLocalQid';
CREATE TEMPORARY FUNCTION parse_wise_search_log AS 'com.baidu.iknow.uda.hive.udf.internal.ParseWiseSearchLog';

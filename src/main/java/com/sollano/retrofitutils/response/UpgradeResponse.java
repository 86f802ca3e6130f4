package com.sollano.retrofitutils.response;

/**
 * 描述:app升级更新
 */
public class UpgradeResponse {
    /**
     * success	String	是否获取数据成功	√ <br>
     * data	获取的数据，如果失败返回空	√ <br>
     */
    public String success;

    /**
     * id	id	int
     * platform	平台，android/ios	String
     * version_number	数字版本号	int
     * version_code	版本号	String
     * file	对于的文件路径	String
     * is_force_update	是否强制更新	Boolean
     * log	更新内容	String
     */
    public DataResponse data;
    public String msg;

    public class DataResponse {

        public int id;
        public String platform;
        /**
         * version_number is an int and version_code a String, so only the first orders
         * numerically.
         */
        public int version_number;
        public String version_code;
        public String file;
        public boolean is_force_update;
        public String log;
    }

}

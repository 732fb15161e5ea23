package com.valdarex.tempo.mail.server.bean;

import java.io.File;

/**
 * 儲存 嵌入郵件的 圖片內容
 */
public class MailImage {

    /**
     * 圖片名稱
     */
    private String name;
    /**
     * 圖片檔案
     */
    private File file;
    /**
     * 圖片路徑
     */
    private String path;
    /**
     * 圖片cid
     */
    private String cid;

    /**
     * @param file 圖片檔案
     * @param cid  圖片cid
     */
    public MailImage(File file, String cid) {
        // Path stays null here, so getFile fails if setFile(null) is called.
        this.file = file;
        this.cid = cid;
    }

    /**
     * @param path 圖片路徑
     * @param cid  圖片cid
     */
    public MailImage(String path, String cid) {
        this.path = path;
        this.cid = cid;
    }

    /**
     * @param name 圖片檔名
     * @param path 圖片路徑
     * @param cid  圖片cid
     */
    public MailImage(String name, String path, String cid) {
        this.name = name;
        this.path = path;
        this.cid = cid;
    }

    /**
     * @param name 圖片檔名
     * @param file 圖片檔案
     * @param cid  圖片cid
     */
    public MailImage(String name, File file, String cid) {
        this.name = name;
        this.file = file;
        this.cid = cid;
    }

    public String getName() {
        return name;
    }

    /**
     * 若沒有 設定 圖片檔案 則使用 圖片路徑
     *
     * @return 圖片檔案
     */
    public File getFile() {
        // A set file always wins, so setPath has no effect while a file is present; with both file
        // and path null, new File(null) throws NullPointerException.
        if (this.file == null) {
            // A new File is built from the current path on every call, so later setPath changes
            // are seen.
            return new File(this.path);
        }
        return file;
    }

    public String getCid() {
        return cid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }
}

package com.mobie.lib_tool.bean;

/**
 * Body of a PUSH/PULL ({"id","path"}) or MMSP ({"id","part"}) command.
 */
public class SubCmdWifiInfo {
    private String id;
    private String path;
    private String part;

    public String getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public String getPart() {
        return part;
    }
}

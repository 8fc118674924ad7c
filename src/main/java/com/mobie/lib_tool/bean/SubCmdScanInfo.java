package com.mobie.lib_tool.bean;

/**
 * Body of a SCAN command: {"subcmd","types"} in, {"subcmd":"start","port","token"} out.
 */
public class SubCmdScanInfo {
    private String subcmd;
    private int port;
    private String token;
    private Integer[] types;

    public SubCmdScanInfo(String subcmd, int port, String token) {
        this.subcmd = subcmd;
        this.port = port;
        this.token = token;
    }

    public String getSubcmd() {
        return subcmd;
    }

    public Integer[] getTypes() {
        return types;
    }
}

package com.mobie.lib_tool.bean;

/**
 * Body of a CONN command: {"subcmd","token"} in, {"subcmd","code"} out. A null code is left out.
 */
public class SubCmdConnectInfo {
    private String subcmd;
    private String token;
    private Integer code;

    public SubCmdConnectInfo(String subcmd) {
        this.subcmd = subcmd;
    }

    public SubCmdConnectInfo(String subcmd, int code) {
        this.subcmd = subcmd;
        this.code = code;
    }

    public String getSubcmd() {
        return subcmd;
    }

    public String getToken() {
        return token;
    }
}

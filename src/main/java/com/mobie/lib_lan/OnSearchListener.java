package com.mobie.lib_lan;

public interface OnSearchListener {

    /**
     * 检测到一个新设备
     * @param infos  index = 0 : (String) ip
     *               index = 1 : (String) dataString
     *
     */
    void onSearchedNewOne(String... infos);
}

/*
 * Gson fills gwList from the JSON key gw_list, and getGwList returns that list itself.
 */
package com.tencent.trro.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 网关列表
 */
public class GateWayList {
    @SerializedName("gw_list")
    List<GwInfo> gwList;

    public List<GwInfo> getGwList() {
        return gwList;
    }
}

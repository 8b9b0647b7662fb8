/*
 * Plain mutable holder; unset fields read as 0 or null.
 */
package com.cyvolio.apad.kankan.service;

/**
 * A server found by the LAN search, with the fields read from its description.
 */
public class ServerInfo {
    public int server_type;
    public int ip;
    public int port;
    public String description;
    public String mIpStr;
    public int mIsNeedPassword;
    public String mServerName;
    public int mFileNum;
    public String mPassword;
}

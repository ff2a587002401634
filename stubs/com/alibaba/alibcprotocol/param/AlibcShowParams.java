// Stand-in for the Taobao trade SDK's show parameters: how AlibcTrade.openByUrl opens a page
// (open type, client app, back link, new window).
package com.alibaba.alibcprotocol.param;

public class AlibcShowParams {
    private OpenType openType;
    private String clientType;
    private String backUrl;
    private boolean newWindow;

    public void setOpenType(OpenType openType) { this.openType = openType; }
    public OpenType getOpenType() { return openType; }
    public void setClientType(String clientType) { this.clientType = clientType; }
    public String getClientType() { return clientType; }
    public void setBackUrl(String backUrl) { this.backUrl = backUrl; }
    public void setNewWindow(boolean newWindow) { this.newWindow = newWindow; }
}

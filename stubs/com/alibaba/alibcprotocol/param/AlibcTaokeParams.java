// Stand-in for the Taobao trade SDK's affiliate (taoke) parameters: the promotion pid of the page
// to open.
package com.alibaba.alibcprotocol.param;

public class AlibcTaokeParams {
    public final String pid;

    public AlibcTaokeParams(String pid) {
        this.pid = pid;
    }
}

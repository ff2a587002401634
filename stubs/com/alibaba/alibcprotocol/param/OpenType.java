// Stand-in for the Taobao trade SDK's open type: Native opens the page in the Taobao app when it is
// installed.
package com.alibaba.alibcprotocol.param;

public enum OpenType {
    Native
}

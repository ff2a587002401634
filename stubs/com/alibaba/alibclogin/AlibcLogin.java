// Stand-in for the Taobao login SDK's login class. BaichuanAuthPlugin.isAvailable only checks that
// the class is present; sign-in is not rebuilt (no account, no token), so it has no members.
package com.alibaba.alibclogin;

public final class AlibcLogin {
    private AlibcLogin() {
    }
}

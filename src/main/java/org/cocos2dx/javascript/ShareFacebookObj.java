/*
 * Plain holder for a share's title, content and url, each defaulting to empty.
 */
package org.cocos2dx.javascript;

class ShareFacebookObj {
    public String title = "";
    public String content = "";
    public String url = "";
}

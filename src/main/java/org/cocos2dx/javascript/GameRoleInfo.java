/*
 * Plain holder for a game role's identity, levels and server; both levels default to "0".
 */
package org.cocos2dx.javascript;

class GameRoleInfo {
    public String roleId = "";
    public String roleName = "";
    public String roleLevel = "0";
    public String vipLevel = "0";
    public String serverCode = "";
    public String serverName = "";
}

// Stand-in for the Microsoft VM's com.ms.security.PermissionID, for compiling only: the built
// classes and the jar leave it out, so at run time the class is absent, as on every other JVM.
package com.ms.security;

public class PermissionID {
    public static final PermissionID NETIO = new PermissionID();
}

// Stand-in for the Microsoft VM's com.ms.security.PolicyEngine, for compiling only: the built
// classes and the jar leave it out, so Class.forName("com.ms.security.PolicyEngine") fails at run
// time and TrivantisSignedHttp takes the AccessController path.
package com.ms.security;

public class PolicyEngine {
    /**
     * This body asserts nothing and never throws, unlike the Microsoft VM's method, which asserts
     * the permission for its caller.
     */
    public static void assertPermission(PermissionID permission) {
    }
}

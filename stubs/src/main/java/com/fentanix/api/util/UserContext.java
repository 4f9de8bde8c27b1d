/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.api.util;

import com.fentanix.api.core.Connection;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.standin.DomainFile;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayDeque;
import java.util.Deque;
import javax.security.auth.Subject;

/** The subjects a thread acts as; a subject is made by checking a user's password in the domain file. */
public final class UserContext {
    private static final ThreadLocal<UserContext> CURRENT = ThreadLocal.withInitial(UserContext::new);
    private final Deque<Subject> subjects = new ArrayDeque<Subject>();

    private UserContext() {
    }

    public static UserContext get() {
        return CURRENT.get();
    }

    public static Subject createSubject(Connection conn, String user, String password, String stanza) {
        return DomainFile.of(conn).authenticate(user, password);
    }

    public static Object doAs(Subject subject, PrivilegedExceptionAction action) {
        try {
            return Subject.doAs(subject, action);
        } catch (PrivilegedActionException e) {
            throw new EngineRuntimeException(e.getException(), ExceptionCode.E_BAD_VALUE, e.getException().getMessage());
        }
    }

    public void pushSubject(Subject subject) {
        subjects.push(subject);
    }

    public Subject popSubject() {
        return subjects.poll();
    }
}

/*
 * Pairs one User with a list of LockSecret objects. The list is stored and returned as the same
 * reference, so adding to the list a caller holds changes this object too.
 */
package com.seltedor.i_lock.data.object;

import java.util.List;

public class UserAndLockSecret {

    private User user;
    private List<LockSecret> lockSecretList;

    public UserAndLockSecret(User user, List<LockSecret> lockSecretList) {
        this.user = user;
        this.lockSecretList = lockSecretList;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public List<LockSecret> getLockSecretList() {
        return lockSecretList;
    }

    public void setLockSecretList(List<LockSecret> lockSecretList) {
        this.lockSecretList = lockSecretList;
    }
}

/*
 * Lists of identities followed and following, plus the identity held in the user field.
 */
package com.elnovik.features.follow;

import com.elnovik.model.LoginIdentity;

import java.util.List;

public class GetFollowingFollowersResponse {
    public List<LoginIdentity> following;
    public List<LoginIdentity> followers;
    public LoginIdentity user;
}

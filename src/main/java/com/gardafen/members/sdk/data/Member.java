package com.gardafen.members.sdk.data;

/**
 * The member who is logged in.
 */
public class Member {

    public String memberID;

    public Member(String memberID) {
        this.memberID = memberID;
    }
}

// Stand-in for TalkingData's game account: it keeps the account in the static field a and logs what it records.
package com.tendcloud.tenddata;

import android.util.Log;

public class TDGAAccount {
    public static TDGAAccount a;
    private final String accountId;

    private TDGAAccount(String accountId) {
        this.accountId = accountId;
    }

    public static TDGAAccount setAccount(String accountId) {
        a = new TDGAAccount(accountId);
        Log.i(TalkingDataGA.TAG, "account " + accountId);
        return a;
    }

    public void setAccountName(String name) {
        Log.i(TalkingDataGA.TAG, "account " + accountId + " name " + name);
    }

    public void setGameServer(String server) {
        Log.i(TalkingDataGA.TAG, "account " + accountId + " game server " + server);
    }
}

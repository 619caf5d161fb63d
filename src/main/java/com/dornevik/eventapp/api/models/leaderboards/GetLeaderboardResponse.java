/*
 * Server response pairing messages with one leaderboard, read by Gson from the keys "messages" and
 * "leaderboard".
 */
package com.dornevik.eventapp.api.models.leaderboards;

import com.google.gson.annotations.SerializedName;

public class GetLeaderboardResponse {

    @SerializedName("messages")
    public String[] ResponseMessages;

    @SerializedName("leaderboard")
    public Leaderboard Leaderboard;
}

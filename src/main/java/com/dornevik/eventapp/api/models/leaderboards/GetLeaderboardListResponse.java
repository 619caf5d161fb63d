/*
 * Server response with leaderboard definitions, plus messages that Gson reads from the JSON key
 * "messages".
 */
package com.dornevik.eventapp.api.models.leaderboards;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetLeaderboardListResponse {

    public List<LeaderboardDefinition> Definitions;

    @SerializedName("messages")
    public String[] ResponseMessages;
}

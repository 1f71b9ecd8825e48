/*
 * A custom Jackson deserializer that reads a user JSON object as a tree and copies the known
 * fields into a new User, mapping id to the affinity id.
 */
package com.dratetia.api.fetcher;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.dratetia.api.data.User;

import java.io.IOException;

public class ManhattanUserDeserializer extends JsonDeserializer<User> {

    @Override
    public User deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        ObjectCodec oc = jp.getCodec();
        JsonNode node = oc.readTree(jp);
        final User user = new User();
        // Each field is set only when its key is present. textValue gives null for a non-text node
        // and intValue gives 0 for a non-numeric one, so a wrongly typed field does not throw.
        if (node.has("id")) user.setAffinityId(node.get("id").textValue());
        if (node.has("firstName")) user.setFirstName(node.get("firstName").textValue());
        if (node.has("lastName")) user.setLastName(node.get("lastName").textValue());
        if (node.has("avatar")) user.setAvatar(node.get("avatar").textValue());
        if (node.has("sharingCount")) user.setSharingCount(node.get("sharingCount").intValue());
        if (node.has("followedCount")) user.setFollowedCount(node.get("followedCount").intValue());
        if (node.has("followerCount")) user.setFollowerCount(node.get("followerCount").intValue());
        if (node.has("groupCount")) user.setGroupCount(node.get("groupCount").intValue());
        return user;
    }
}

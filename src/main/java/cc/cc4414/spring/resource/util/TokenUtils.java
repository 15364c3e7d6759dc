/*
 * Signs JWT access tokens from a user object, and tests whether a bearer token predates a per-user
 * cutoff time stored in Redis under "auth:expires:" plus the token's id claim. The two static
 * methods share no state.
 */
package cc.cc4414.spring.resource.util;

import cn.hutool.json.JSON;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.security.jwt.Jwt;
import org.springframework.security.jwt.JwtHelper;
import org.springframework.security.jwt.crypto.sign.MacSigner;

public final class TokenUtils {
    public static boolean isExpires(String header, StringRedisTemplate redisTemplate) {
        // The prefix check ignores case, so "Bearer x" and "bearer x" both pass; a missing or
        // non-bearer header counts as not expired.
        if (header == null || !header.toLowerCase().startsWith("bearer")) {
            return false;
        }
        final String token = header.substring("bearer".length()).trim();
        final Jwt jwt = JwtHelper.decode(token);
        final String claims = jwt.getClaims();
        final JSON json = JSONUtil.parse(claims);
        final String id = json.getByPath("id", String.class);
        final String date = redisTemplate.opsForValue().get("auth:expires:" + id);
        // If no cutoff is stored for this id, the token is treated as still valid.
        if (date == null) {
            return false;
        }
        // The token is expired if it was issued before the time stored for this user
        final long iat = json.getByPath("iat", Long.class);
        return iat < Long.parseLong(date);
    }

    public static String createAccessToken(Object user, String key) {
        JSONObject obj = JSONUtil.parseObj(user);
        // exp is the current time in seconds plus 43200 (twelve hours), while iat on the next line
        // is in milliseconds.
        obj.put("exp", System.currentTimeMillis() / 1000 + 43200);
        obj.put("iat", System.currentTimeMillis());
        return JwtHelper.encode(obj.toString(), new MacSigner(key)).getEncoded();
    }

    private TokenUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}

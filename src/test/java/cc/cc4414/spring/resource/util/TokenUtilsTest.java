/*
 * Checks TokenUtils token creation and expiry. One test signs a token and reads its claims back
 * with the same key. The other needs a Redis server on localhost:6379 and uses a per-id
 * auth:expires entry to mark a token as expired.
 */
package cc.cc4414.spring.resource.util;

import static org.junit.jupiter.api.Assertions.*;

import cn.hutool.json.JSONUtil;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.security.jwt.JwtHelper;
import org.springframework.security.jwt.crypto.sign.MacSigner;

class TokenUtilsTest {
    @Test
    void createAccessToken() {
        var token = TokenUtils.createAccessToken(Map.of("name", "ann"), "key");
        var claims = JSONUtil.parseObj(JwtHelper.decodeAndVerify(token, new MacSigner("key")).getClaims());
        assertEquals("ann", claims.getStr("name"));
        // exp is in seconds, so it is compared against the current millis divided by 1000.
        assertTrue(claims.getLong("exp") > System.currentTimeMillis() / 1000);
    }

    @Test
    void isExpires() {
        var factory = new LettuceConnectionFactory("localhost", 6379);
        factory.afterPropertiesSet();
        var redis = new StringRedisTemplate(factory);
        var id = "test" + System.nanoTime();
        var token = TokenUtils.createAccessToken(Map.of("id", id), "key");
        assertFalse(TokenUtils.isExpires("Bearer " + token, redis));
        // The stored value is a millisecond time one second ahead.
        redis.opsForValue().set("auth:expires:" + id, "" + (System.currentTimeMillis() + 1000));
        assertTrue(TokenUtils.isExpires("bearer " + token, redis));
        // Without a Bearer prefix, the same token is not reported as expired even though the entry
        // exists.
        assertFalse(TokenUtils.isExpires(token, redis));
        redis.delete("auth:expires:" + id);
    }
}

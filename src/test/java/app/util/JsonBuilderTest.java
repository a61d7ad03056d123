package app.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class JsonBuilderTest {
    @Test
    void buildsEscapedJsonOnce() {
        JsonBuilder inner = new JsonBuilder().addInt("n", 3);
        JsonBuilder builder = new JsonBuilder().addString("say", "a\"b\\c\n").addObject("data", inner.build());
        assertEquals("{\"say\":\"a\\\"b\\\\c\\u000a\",\"data\":{\"n\":3}}", builder.build().toString());
        assertThrows(IllegalStateException.class, builder::build);
    }
}

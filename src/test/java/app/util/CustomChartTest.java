/*
 * Checks how CustomChart.buildJson wraps chart data. The data is nested under the chart id, null
 * data or a throwing getData gives null, and a warning with its cause is reported only when the
 * log flag is true.
 */
package app.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import org.junit.jupiter.api.Test;

class CustomChartTest {
    /**
     * Anonymous subclass with id servers whose getData defers to the given callable, so each case
     * supplies its own data or exception.
     */
    private static CustomChart chart(Callable<JsonObject> data) {
        return new CustomChart("servers") {
            @Override
            protected JsonObject getData() throws Exception {
                return data.call();
            }
        };
    }

    @Test
    void buildsTheChartWithItsIdOrDropsIt() {
        List<String> warnings = new ArrayList<>();
        List<Throwable> causes = new ArrayList<>();
        JsonObject data = new JsonBuilder().addInt("players", 3).build();
        assertEquals("{\"chartId\":\"servers\",\"data\":{\"players\":3}}",
                chart(() -> data).buildJson((w, t) -> warnings.add(w), true).toString());
        assertNull(chart(() -> null).buildJson((w, t) -> warnings.add(w), true));

        IllegalStateException broken = new IllegalStateException("no data");
        CustomChart failing = chart(() -> { throw broken; });
        assertNull(failing.buildJson((w, t) -> { warnings.add(w); causes.add(t); }, false));
        // Neither the null data nor the failure with the flag off produced a warning.
        assertEquals(List.of(), warnings);
        assertNull(failing.buildJson((w, t) -> { warnings.add(w); causes.add(t); }, true));
        assertEquals(List.of("Failed to get data for custom chart with id servers"), warnings);
        assertSame(broken, causes.get(0));
    }
}

package com.velreto.rcs;

import org.springframework.boot.test.context.SpringBootTest;
import standin.CarouselPlcStandIn;
import standin.S7PlcStandIn;
import standin.TagControllerStandIn;
import standin.UpstreamStandIn;

/**
 * Base of the tests that run the whole program: the stand-ins the program needs at start-up are started
 * once per JVM before the Spring context, then the program starts as it does in production.
 */
@SpringBootTest(classes = RcsBootstrap.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class RcsTestBase {

    protected static final UpstreamStandIn UPSTREAM = new UpstreamStandIn(18080);

    protected static final TagControllerStandIn TAGS;

    protected static final S7PlcStandIn S7 = S7PlcStandIn.shared(102);

    protected static final CarouselPlcStandIn PLC = CarouselPlcStandIn.shared();

    static {
        UPSTREAM.start();
        try {
            TAGS = TagControllerStandIn.shared(19100);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}

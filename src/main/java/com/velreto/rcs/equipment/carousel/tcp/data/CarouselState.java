/*
 * Carousel states, each with an integer code: NOT_STARTED 1, RUNNING 2, CONNECTED 3.
 */
package com.velreto.rcs.equipment.carousel.tcp.data;

public enum CarouselState {
    NOT_STARTED(1),
    RUNNING(2),
    CONNECTED(3);

    private final Integer type;

    CarouselState(Integer type) {
        this.type = type;
    }

    /**
     * Compares codes with Integer.equals, so a null or unmatched type returns null instead of
     * throwing.
     */
    public CarouselState getType(Integer type) {
        for (CarouselState carouselState : CarouselState.values()) {
            if (carouselState.getType().equals(type)) {
                return carouselState;
            }
        }
        return null;
    }

    public Integer getType() {
        return type;
    }
}

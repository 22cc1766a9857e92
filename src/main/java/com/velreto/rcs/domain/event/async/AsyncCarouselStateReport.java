/*
 * Carries a carousel state snapshot as an asynchronous event with a speed-qualified flag and a map
 * from workstation key to whether its cameras are qualified. It is built through builder(), the
 * chained speedQualified and workstationCameraQualified calls, and build(). build() copies both
 * values onto the event after AsyncEvent takes its own fields. It can also be made empty with the
 * no-arg constructor and filled through setters.
 */
package com.velreto.rcs.domain.event.async;

import com.velreto.rcs.framework.message.AsyncEvent;

import java.util.Map;

public class AsyncCarouselStateReport extends AsyncEvent {

    /**
     * 是否达速
     * 每个工作台位面对相机集合 - 是否合格
     */
    private Boolean speedQualified;
    /**
     * The map is held by reference and never copied, so any later change the caller makes to the
     * map passed to the builder or to setWorkstationCameraQualified shows through the getter.
     */
    private Map<String, Boolean> workstationCameraQualified;

    /**
     * Copies both builder values after super(b); for example speedQualified(true) with a map
     * {"W1": false} gives getSpeedQualified() true and that very map object.
     */
    protected AsyncCarouselStateReport(final AsyncCarouselStateReportBuilder<?, ?> b) {
        super(b);
        this.speedQualified = b.speedQualified;
        this.workstationCameraQualified = b.workstationCameraQualified;
    }

    public static AsyncCarouselStateReportBuilder<?, ?> builder() {
        return new AsyncCarouselStateReportBuilderImpl();
    }

    public Boolean getSpeedQualified() {
        return this.speedQualified;
    }

    public Map<String, Boolean> getWorkstationCameraQualified() {
        return this.workstationCameraQualified;
    }

    public void setSpeedQualified(final Boolean speedQualified) {
        this.speedQualified = speedQualified;
    }

    public void setWorkstationCameraQualified(final Map<String, Boolean> workstationCameraQualified) {
        this.workstationCameraQualified = workstationCameraQualified;
    }

    public AsyncCarouselStateReport() {
    }

    @Override
    public String toString() {
        // Reads through the getters and omits AsyncEvent's fields, unlike the builder's toString,
        // which includes super.toString().
        return "AsyncCarouselStateReport(speedQualified=" + this.getSpeedQualified() + ", workstationCameraQualified=" + this.getWorkstationCameraQualified() + ")";
    }

    private static final class AsyncCarouselStateReportBuilderImpl extends AsyncCarouselStateReportBuilder<AsyncCarouselStateReport, AsyncCarouselStateReportBuilderImpl> {
        @Override
        protected AsyncCarouselStateReportBuilderImpl self() {
            return this;
        }

        @Override
        public AsyncCarouselStateReport build() {
            return new AsyncCarouselStateReport(this);
        }
    }

    /**
     * Same self-typed pattern as the other events: B is the concrete builder, so
     * speedQualified(...) and workstationCameraQualified(...) return it and chain into build().
     */
    public static abstract class AsyncCarouselStateReportBuilder<C extends AsyncCarouselStateReport, B extends AsyncCarouselStateReportBuilder<C, B>> extends AsyncEvent.AsyncEventBuilder<C, B> {
        private Boolean speedQualified;
        private Map<String, Boolean> workstationCameraQualified;

        public B speedQualified(final Boolean speedQualified) {
            this.speedQualified = speedQualified;
            return self();
        }

        public B workstationCameraQualified(final Map<String, Boolean> workstationCameraQualified) {
            this.workstationCameraQualified = workstationCameraQualified;
            return self();
        }

        protected abstract B self();

        public abstract C build();

        @Override
        public String toString() {
            return "AsyncCarouselStateReport.AsyncCarouselStateReportBuilder(super=" + super.toString() + ", speedQualified=" + this.speedQualified + ", workstationCameraQualified=" + this.workstationCameraQualified + ")";
        }
    }
}

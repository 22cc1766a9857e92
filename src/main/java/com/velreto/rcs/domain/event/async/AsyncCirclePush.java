/*
 * Carries an asynchronous event whose only payload is maxCycle, a cap on cycles. It is built
 * through builder().maxCycle(n).build(), which copies the value after AsyncEvent takes its own
 * fields, or through the no-arg constructor and setMaxCycle.
 */
package com.velreto.rcs.domain.event.async;

import com.velreto.rcs.framework.message.AsyncEvent;

public class AsyncCirclePush extends AsyncEvent {

    /**
     * 最大循环次数
     */
    private Integer maxCycle;

    /**
     * maxCycle is copied as given with no check, so null, zero or negative values pass through
     * unchanged; for example maxCycle(3) gives getMaxCycle() 3.
     */
    protected AsyncCirclePush(final AsyncCirclePushBuilder<?, ?> b) {
        super(b);
        this.maxCycle = b.maxCycle;
    }

    public static AsyncCirclePushBuilder<?, ?> builder() {
        return new AsyncCirclePushBuilderImpl();
    }

    public Integer getMaxCycle() {
        return this.maxCycle;
    }

    public void setMaxCycle(final Integer maxCycle) {
        this.maxCycle = maxCycle;
    }

    public AsyncCirclePush() {
    }

    private static final class AsyncCirclePushBuilderImpl extends AsyncCirclePushBuilder<AsyncCirclePush, AsyncCirclePushBuilderImpl> {
        @Override
        protected AsyncCirclePushBuilderImpl self() {
            return this;
        }

        @Override
        public AsyncCirclePush build() {
            return new AsyncCirclePush(this);
        }
    }

    /**
     * Self-typed builder: maxCycle(...) returns B so it chains straight into build().
     */
    public static abstract class AsyncCirclePushBuilder<C extends AsyncCirclePush, B extends AsyncCirclePushBuilder<C, B>> extends AsyncEvent.AsyncEventBuilder<C, B> {
        private Integer maxCycle;

        public B maxCycle(final Integer maxCycle) {
            this.maxCycle = maxCycle;
            return self();
        }

        protected abstract B self();

        public abstract C build();

        @Override
        public String toString() {
            return "AsyncCirclePush.AsyncCirclePushBuilder(super=" + super.toString() + ", maxCycle=" + this.maxCycle + ")";
        }
    }
}

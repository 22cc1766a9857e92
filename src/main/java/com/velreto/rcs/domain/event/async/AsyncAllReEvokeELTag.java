/*
 * Carries an asynchronous event with no payload of its own, so any data it holds is what
 * AsyncEvent's builder sets. That data reaches AsyncEvent through super(b). Instances come from
 * builder().build() or from the public no-arg constructor.
 */
package com.velreto.rcs.domain.event.async;

import com.velreto.rcs.framework.message.AsyncEvent;

public class AsyncAllReEvokeELTag extends AsyncEvent {


    /**
     * Hands the builder to AsyncEvent so the inherited fields get filled; there is nothing of its
     * own to copy.
     */
    protected AsyncAllReEvokeELTag(final AsyncAllReEvokeELTagBuilder<?, ?> b) {
        super(b);
    }

    public static AsyncAllReEvokeELTagBuilder<?, ?> builder() {
        return new AsyncAllReEvokeELTagBuilderImpl();
    }

    public AsyncAllReEvokeELTag() {
    }

    @Override
    public String toString() {
        // Prints only the class name and leaves out inherited fields, whereas the builder's
        // toString includes super.toString().
        return "AsyncAllReEvokeELTag()";
    }


    private static final class AsyncAllReEvokeELTagBuilderImpl extends AsyncAllReEvokeELTagBuilder<AsyncAllReEvokeELTag, AsyncAllReEvokeELTagBuilderImpl> {
        @Override
        protected AsyncAllReEvokeELTagBuilderImpl self() {
            return this;
        }

        @Override
        public AsyncAllReEvokeELTag build() {
            return new AsyncAllReEvokeELTag(this);
        }
    }


    public static abstract class AsyncAllReEvokeELTagBuilder<C extends AsyncAllReEvokeELTag, B extends AsyncAllReEvokeELTagBuilder<C, B>> extends AsyncEvent.AsyncEventBuilder<C, B> {
        protected abstract B self();

        public abstract C build();

        @Override
        public String toString() {
            return "AsyncAllReEvokeELTag.AsyncAllReEvokeELTagBuilder(super=" + super.toString() + ")";
        }
    }
}

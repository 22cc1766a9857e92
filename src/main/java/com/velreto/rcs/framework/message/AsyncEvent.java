/*
 * Base for events passed to publishAsync, carrying the publisher name. Lombok builders let
 * subclasses set it.
 */
package com.velreto.rcs.framework.message;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

@Getter
@Setter
@SuperBuilder
@NoArgsConstructor
public abstract class AsyncEvent {
    private String publisher;
}

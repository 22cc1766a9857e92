/*
 * Base for events passed to publishSync. Handlers are matched on the concrete subclass.
 */
package com.velreto.rcs.framework.message;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@NoArgsConstructor
public abstract class SyncEvent {

}

/*
 * Consumer adapter that casts each accepted value to Location and hands it to the
 * OneShotLocationHandler, whose flag keeps only the first delivery.
 */
package app.lorbeto;

import android.location.Location;

import java.util.function.Consumer;

public final class LocationConsumer implements Consumer {
    public final OneShotLocationHandler receiver;

    public LocationConsumer(OneShotLocationHandler oneShotLocationHandler) {
        this.receiver = oneShotLocationHandler;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        this.receiver.invoke((Location) obj);
    }
}

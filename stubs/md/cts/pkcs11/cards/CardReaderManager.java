/*
 * Stand-in for the card middleware's reader manager. A driver_lib entry is the path of a stand-in
 * card file, and loading it gives one reader; the card is in that reader while the file exists.
 * One listener thread polls the card files about once a second and tells the observers when a
 * card comes (INSERTED) or goes (REMOVED). A removed card's reader is unloaded, like a token whose
 * driver lost it, until reloadMissingDrivers loads it again.
 */
package md.cts.pkcs11.cards;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import md.cts.pkcs11.cards.observers.CardActionObserver;
import md.cts.pkcs11.cards.observers.CardReaderEvent;

public class CardReaderManager {

    private static CardReaderManager instance;

    private final Set<String> drivers = new LinkedHashSet<String>();
    private final Map<String, CardReader> readers = new LinkedHashMap<String, CardReader>();
    private final Set<CardReader> inserted = new LinkedHashSet<CardReader>();
    private final List<CardActionObserver> observers = new CopyOnWriteArrayList<CardActionObserver>();
    private volatile Thread listener;

    public static synchronized CardReaderManager getInstance() {
        if (instance == null) {
            instance = new CardReaderManager();
        }
        return instance;
    }

    public synchronized void loadDriver(String driverLib) {
        String path = new File(driverLib).getAbsolutePath();
        drivers.add(path);
        if (!readers.containsKey(path)) {
            readers.put(path, new CardReader(new File(path)));
        }
    }

    public void registerCardActionObserver(CardActionObserver observer) {
        observers.add(observer);
    }

    public synchronized void startListeners() {
        if (listener == null) {
            listener = new Thread(this::listen, "card-reader-listener");
            listener.setDaemon(true);
            listener.start();
        }
    }

    public synchronized void stopListening() {
        listener = null;
    }

    public synchronized void reloadMissingDrivers() {
        for (String driver : drivers) {
            loadDriver(driver);
        }
    }

    private void listen() {
        while (listener == Thread.currentThread()) {
            List<CardReader> loaded;
            synchronized (this) {
                loaded = new ArrayList<CardReader>(readers.values());
            }
            for (CardReader reader : loaded) {
                boolean present = reader.getFile().isFile();
                if (present && inserted.add(reader)) {
                    reader.getCard().refreshCard();
                    fire(new CardReaderEvent(reader, CardReaderEvent.Action.INSERTED));
                } else if (!present && inserted.remove(reader)) {
                    synchronized (this) {
                        readers.remove(reader.getFile().getPath());
                    }
                    fire(new CardReaderEvent(reader, CardReaderEvent.Action.REMOVED));
                }
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                return;
            }
        }
    }

    private void fire(CardReaderEvent event) {
        Logger.getLogger(CardReaderManager.class.getName()).log(Level.INFO, "Card {0} in reader {1}, id {2}",
            new Object[] {event.getAction(), event.getReader().getName(), event.getReader().getId()});
        for (CardActionObserver observer : observers) {
            try {
                observer.onCardAction(event);
            } catch (RuntimeException ex) {
                Logger.getLogger(CardReaderManager.class.getName()).log(Level.SEVERE, "Card observer failed", ex);
            }
        }
    }
}

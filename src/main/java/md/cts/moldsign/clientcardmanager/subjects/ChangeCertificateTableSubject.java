package md.cts.moldsign.clientcardmanager.subjects;

import md.cts.moldsign.clientcardmanager.observers.ChangeCertificateTableObserver;

/**
 * Something that changes a card's certificates and tells its observers.
 */
public interface ChangeCertificateTableSubject {

    void registerChangeTableObserver(ChangeCertificateTableObserver o);

    void removeChangeTableObserver(ChangeCertificateTableObserver o);

    /**
     * Tells every registered observer to reload its certificate table.
     */
    void notifyChangeTableObservers();
}

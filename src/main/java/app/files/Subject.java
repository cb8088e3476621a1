package app.files;

import com.evledor.offshore.utils.Observer;

/**
 * The subject side of the observer pattern: DataManager and SMNotifyChanges send changed-key lists
 * to the Observers registered here.
 */
public interface Subject {

    void addObserver(Observer observer);

    void removeObserver(Observer observer);

    void notifyObservers();
}

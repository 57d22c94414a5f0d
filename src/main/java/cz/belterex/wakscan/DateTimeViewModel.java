/*
 * Holds the shared DateTimeItem as LiveData. setItem must run on the main thread, while postItem
 * can be called from a background thread and delivers the value later.
 */
package cz.belterex.wakscan;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class DateTimeViewModel extends ViewModel {
    private final MutableLiveData<DateTimeItem> selectedItem = new MutableLiveData<>();

    public void setItem(DateTimeItem item) {
        selectedItem.setValue(item);
    }

    public void postItem(DateTimeItem item) {
        selectedItem.postValue(item);
    }

    public LiveData<DateTimeItem> getItem() {
        return selectedItem;
    }
}

/*
 * Shows a date and a time that start at the moment the view is created and advance by one minute
 * every minute. Buttons let the user pick another date or time. The values live in a DateTimeItem
 * held by a DateTimeViewModel scoped to the activity, and the fragment observes it to fill two
 * disabled text fields. A single background thread adds a minute and posts the item, and
 * onDestroyView stops that thread.
 */
package cz.belterex.wakscan;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DateTimeFragment extends Fragment {
    private ExecutorService executor;
    private DateTimeViewModel viewModel;
    private EditText mDate;
    private EditText mTime;
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
    private final SimpleDateFormat mTimeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mDate = view.findViewById(R.id.date);
        mTime = view.findViewById(R.id.time);

        // The fields are display-only; changes go through the picker buttons.
        mDate.setEnabled(false);
        mTime.setEnabled(false);

        viewModel = new ViewModelProvider(requireActivity()).get(DateTimeViewModel.class);
        // The observer is tied to the view lifecycle, so updates stop reaching the fields of a
        // destroyed view.
        viewModel.getItem().observe(getViewLifecycleOwner(), item -> {
            mDate.setText(item.getDate());
            mTime.setText(item.getTime());
        });

        // fix current date time
        viewModel.setItem(new DateTimeItem());

        executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            while (true) {
                try {
                    // Each tick counts 60 seconds from when the thread started, not from the start
                    // of a clock minute.
                    Thread.sleep(60000);
                } catch (InterruptedException e) {
                    // shutdownNow interrupts the sleep, and that ends the loop.
                    break;
                }

                DateTimeItem item = viewModel.getItem().getValue();
                item.addMinute(1);
                // Uses postItem because this runs off the main thread, where setValue is not
                // allowed.
                viewModel.postItem(item);
            }
        });

        View btn;

        btn = view.findViewById(R.id.select_date_button);
        btn.setOnClickListener(v -> onClickDate());

        btn = view.findViewById(R.id.select_time_button);
        btn.setOnClickListener(v -> onClickTime());
    }

    @Override
    public void onDestroyView() {
        // stop the minute ticker of this view
        if (executor != null) {
            executor.shutdownNow();
        }
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_date_time, container, false);
    }

    void onClickDate() {
        // The pickers open on the device's current date and time, not on the value shown.
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dp = new DatePickerDialog(
                getContext(),
                (view, y, m, d)-> {
                    DateTimeItem item = viewModel.getItem().getValue();
                    // The picker's month is zero-based like Calendar.MONTH, so it passes straight
                    // through.
                    item.setDate(y, m, d);
                    viewModel.setItem(item);
                }
        , year, month, day);

        dp.show();
    }

    void onClickTime() {
        Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);

        TimePickerDialog tp = new TimePickerDialog(
                getContext(),
                (view, h, m)-> {
                    DateTimeItem item = viewModel.getItem().getValue();
                    item.setTime(h, m);
                    viewModel.setItem(item);
                }
                , hour, min, true);

        tp.show();
    }
}

/*
 * Edits one of two stored audio settings: the active one when modifyingEntrance is true, otherwise
 * the inactive one, taken from the fragment's Profile or, when no profile is set, from the
 * SilenceSetting held by TimedSilence. loadEntry reads that setting and saveEntry writes it back
 * the same way; the spinner listeners repeat the same write inline. onCreateView builds a Do Not
 * Disturb spinner, a ringer spinner and a list with one EntryViewHolder row per StreamType, and
 * every row reads and saves through the fragment. Linked rules keep the ringer, DND and per-stream
 * modes consistent with each other. describeEntry turns the same setting into a summary text
 * without needing a fragment instance.
 */
package org.calvanix.autodonotdisturb.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.calvanix.autodonotdisturb.R;
import org.calvanix.autodonotdisturb.silence.SilenceSetting;
import org.calvanix.autodonotdisturb.silence.TimedSilence;
import org.calvanix.autodonotdisturb.profile.AudioChannel;
import org.calvanix.autodonotdisturb.profile.AudioProfile;
import org.calvanix.autodonotdisturb.profile.AudioStateManager;
import org.calvanix.autodonotdisturb.profile.DndMode;
import org.calvanix.autodonotdisturb.profile.RingerMode;
import org.calvanix.autodonotdisturb.profile.StreamType;
import org.calvanix.autodonotdisturb.profile.VolumeAction;
import org.calvanix.autodonotdisturb.profiles.Profile;
import org.calvanix.autodonotdisturb.util2.LocationPermissions;

public class EntranceEditorFragment extends ProfileFragment {

    /**
     * Chooses which setting is edited (true: active, false: inactive). It is restored from and
     * saved under the bundle key "isModifyingEntrance", so on first creation it must be set
     * through setModifyingEntrance before the view is created.
     */
    private boolean modifyingEntrance = false;
    /**
     * Kept as a field so the ringer listener can rebind every row after it rewrites channels.
     */
    private RecyclerView.Adapter<EntryViewHolder> adapter;

    /**
     * With a profile, returns its active or inactive setting by the flag. Without one, it loads
     * TimedSilence and returns the matching action of its setting, or a fresh VIBRATE profile with
     * the default DND mode when there is no setting; that fresh profile is not stored, and
     * saveEntry writes nothing in the same case. Synchronized on the fragment, like saveEntry.
     */
    private synchronized AudioProfile loadEntry(){
        if(profile == null){
            TimedSilence silence = TimedSilence.loadInstance(getContext());
            SilenceSetting setting = silence.getSetting();
            if(setting != null){
                if(modifyingEntrance){
                    return setting.getActiveAction();
                }else{
                    return setting.getInactiveAction();
                }
            }else{
                return new AudioProfile(RingerMode.VIBRATE, DndMode.getDefault());
            }
        }else{
            if(modifyingEntrance){
                return profile.getOnActiveSetting();
            }else{
                return profile.getOnInactiveSetting();
            }
        }
    }

    /**
     * Uses the same selection as loadEntry, but returns an empty string instead of a default. The
     * text has an optional DND line, a ringer line, then either one generic line for an unmodified
     * profile or one line per channel with a known stream type; for example, with DND available
     * and two known channels it has four lines.
     */
    public static String describeEntry(Context context, Profile profile, boolean modifyingEntrance){
        AudioProfile audioProfile = null;
        if(profile != null) {
            if (modifyingEntrance) {
                audioProfile = profile.getOnActiveSetting();
            } else {
                audioProfile = profile.getOnInactiveSetting();
            }
        }else{
            TimedSilence silence = TimedSilence.loadInstance(context);
            SilenceSetting setting = silence.getSetting();
            if (setting != null) {
                if (modifyingEntrance) {
                    audioProfile = setting.getActiveAction();
                } else {
                    audioProfile = setting.getInactiveAction();
                }
            }
        }

        // Reached when neither a profile nor a TimedSilence setting exists, or when the chosen
        // action is null.
        if(audioProfile == null)return "";


        StringBuilder builder = new StringBuilder();
        DndMode dndMode = audioProfile.getDndMode();
        RingerMode ringerMode = audioProfile.getRingerMode();
        // The DND line appears only where DND mode is available, matching the hidden DND layout in
        // onCreateView.
        if(DndMode.isDNDModeAvailable()) {
            builder.append(context.getString(R.string.s7) + ": ");
            builder.append(context.getString(dndMode.getNameResID()));
            builder.append(".");
            builder.append("\n");
        }
        builder.append(context.getString(R.string.t7) + ": ");
        builder.append(context.getString(ringerMode.getNameResID()));
        builder.append(".");

        // An unmodified profile gets a single generic line instead of a line per channel.
        if(!audioProfile.isModified()){
            builder.append("\n");
            builder.append(context.getString(R.string.M));
            builder.append(".");
        }else{
            for(AudioChannel channel:audioProfile.getChannels()){
                StreamType streamType = StreamType.fromStreamId(channel.getStreamNumber());
                // A channel whose stream number maps to no StreamType is removed from the audio
                // profile and left out of the text.
                if(streamType == null){
                    audioProfile.removeChannel(channel);
                    continue;
                }
                builder.append("\n");
                builder.append(context.getString(streamType.getNameResId()) + ": ");
                builder.append(context.getString(channel.getMode().getStringResourceNum()));
                builder.append(".");
            }
        }


        // The closing text is joined to the last line with a space rather than put on a new line.
        builder.append(" ").append(context.getString(R.string.p7));


        return builder.toString();
    }

    /**
     * Mirrors loadEntry: with a profile, stores the entry in its active or inactive slot and saves
     * through saveProfileAndRefresh. Otherwise it reloads TimedSilence, puts the entry in the
     * setting, stores the setting and then calls restoreSetting; when the setting is null nothing
     * is written.
     */
    private synchronized void saveEntry(AudioProfile entry){
        if(this.profile != null) {
            if (modifyingEntrance) {
                this.profile.setOnActiveSetting(entry);
            } else {
                this.profile.setOnInactiveSetting(entry);
            }
            saveProfileAndRefresh(getContext(), false);
        }else {
            TimedSilence silence = TimedSilence.loadInstance(getContext());
            SilenceSetting setting = silence.getSetting();
            if (setting != null) {
                if (modifyingEntrance) {
                    setting.setActiveAction(entry);
                } else {
                    setting.setInactiveAction(entry);
                }
                silence.setSetting(setting);
                silence.restoreSetting(getContext());
            }
        }
    }

    /**
     * Lets the row listeners resync the ringer spinner; it does nothing while the fragment has no
     * view.
     */
    private void refreshRingerSpinner(){
        View view = getView();
        if(view == null)return;
        updateRingerSpinner(view);
    }

    /**
     * The spinner position equals the RingerMode ordinal because its items are built from
     * RingerMode.values() in order; a null entry shows DONT_CHANGE.
     */
    private void updateRingerSpinner(View view){
        Spinner ringerSpinner = view.findViewById(R.id.S2);
        AudioProfile audioProfile = loadEntry();
        RingerMode mode = audioProfile == null?RingerMode.DONT_CHANGE:audioProfile.getRingerMode();
        ringerSpinner.setSelection(mode.ordinal());
    }

    /**
     * A null bundle leaves modifyingEntrance as set by setModifyingEntrance; otherwise the saved
     * value wins and defaults to false.
     */
    @Override
    protected void restoreProfile(Bundle bundle) {
        super.restoreProfile(bundle);
        if(bundle == null)return;

        modifyingEntrance = bundle.getBoolean("isModifyingEntrance", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Runs first so that every loadEntry call below sees the restored profile and flag.
        restoreProfile(savedInstanceState);

        Activity activity = getActivity();
        activity.setTitle(getString(R.string.v7));
        if(activity instanceof MainActivity){
            ((MainActivity) activity).showBackArrow();
        }

        View view = inflater.inflate(R.layout.n0, container, false);

        LinearLayout dndSettingsLayout = view.findViewById(R.id.t2);

        // Do not disturb spinner
        Spinner dndSpinner = view.findViewById(R.id.r2);

        final Spinner ringerSpinner = view.findViewById(R.id.S2);

        // Items follow DndMode.values() order, so position i equals the ordinal of the mode. The
        // position stays 0 when the stored mode is null, so the first mode is shown; for example,
        // a stored mode at index 2 selects position 2.
        List<String> spinnerContents = new ArrayList<>();
        AudioProfile audioProfile = loadEntry();
        DndMode dndMode = audioProfile == null?DndMode.DONT_CHANGE:audioProfile.getDndMode();
        int position = 0;

        for(int i = 0; i < DndMode.values().length; i++){
            DndMode mode = DndMode.values()[i];
            spinnerContents.add(getString(mode.getNameResID()));
            if(dndMode != null && dndMode.equals(mode)){
                position = i;
            }
        }
        // Create the adapter that is the source of data for the spinner
        ArrayAdapter<String> dndSpinnerArrayAdapter = new ArrayAdapter<>(inflater.getContext(),
                android.R.layout.simple_spinner_dropdown_item,
                spinnerContents);
        dndSpinner.setAdapter(dndSpinnerArrayAdapter);
        dndSpinner.setSelection(position);
        dndSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position maps straight back to a DndMode because the items were built in
                // values() order.
                DndMode mode = DndMode.values()[position];
                AudioProfile entry = loadEntry();
                if(entry == null){
                    entry = new AudioProfile(RingerMode.VIBRATE, DndMode.getDefault());
                }
                entry.setDndMode(mode);

                // Leaving total silence while the ringer spinner is on SILENT and the two are
                // linked moves only the spinner to VIBRATE; this entry keeps its own ringer mode.
                if (!mode.equals(DndMode.TOTAL_SILENCE)) {
                    if (ringerSpinner.getSelectedItemPosition() == RingerMode.SILENT.ordinal() && DndMode.isDNDAndRingerTotalSilenceLinked()) {
                        ringerSpinner.setSelection(RingerMode.VIBRATE.ordinal());
                    }
                }

                // The same write as saveEntry, done inline on the entry just edited.
                if (EntranceEditorFragment.this.profile != null) {
                    if (modifyingEntrance) {
                        EntranceEditorFragment.this.profile.setOnActiveSetting(entry);
                    } else {
                        EntranceEditorFragment.this.profile.setOnInactiveSetting(entry);
                    }
                    saveProfileAndRefresh(getContext(), false);
                }else{
                    TimedSilence silence = TimedSilence.loadInstance(getContext());
                    SilenceSetting setting = silence.getSetting();
                    if (setting != null) {
                        if (modifyingEntrance) {
                            setting.setActiveAction(entry);
                        } else {
                            setting.setInactiveAction(entry);
                        }
                        silence.setSetting(setting);
                        silence.restoreSetting(getContext());
                    }
                }

                LocationPermissions.checkPermissions(getActivity(), getContext());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });




        // One row per element of StreamType.getAll(); the row position indexes that array in both
        // onBindViewHolder and getItemCount.
        RecyclerView channelOptions = view.findViewById(R.id.h2);
        channelOptions.setLayoutManager(new LinearLayoutManager(getContext()));

        adapter = new RecyclerView.Adapter<EntryViewHolder>() {

            @Override
            public void onBindViewHolder(@NonNull EntryViewHolder holder, int position) {
                // The row gets the fragment and this adapter so it can load and save the entry and
                // rebind its own position.
                holder.bind(EntranceEditorFragment.this, this, StreamType.getAll()[position], position);
            }

            @NonNull
            @Override
            public EntryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cap_c, parent, false);
                return new EntryViewHolder(view);
            }

            @Override
            public int getItemCount() {
                return StreamType.getAll().length;
            }
        };
        channelOptions.setAdapter(adapter);

        // Items follow RingerMode.values() order, so position equals ordinal, as
        // updateRingerSpinner relies on.
        spinnerContents = new ArrayList<>();
        for(int i = 0; i < RingerMode.values().length; i++){
            spinnerContents.add(getString(RingerMode.values()[i].getNameResID()));
        }

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(inflater.getContext(),
                android.R.layout.simple_spinner_dropdown_item,
                spinnerContents);
        ringerSpinner.setAdapter(arrayAdapter);
        // The initial selection comes from the stored entry and is set before this listener is
        // attached.
        updateRingerSpinner(view);
        ringerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                RingerMode ringerMode = RingerMode.values()[position];
                AudioProfile entry = loadEntry();

                if(entry == null){
                    entry = new AudioProfile(RingerMode.VIBRATE, DndMode.getDefault());
                }
                entry.setRingerMode(ringerMode);

                //Handle linked behaviours triggered by ringer options
                if (ringerMode == RingerMode.SILENT && DndMode.isDNDModeAvailable() && DndMode.isDNDAndRingerTotalSilenceLinked()) {
                    DndMode dndMode = DndMode.TOTAL_SILENCE;
                    entry.setDndMode(dndMode);
                    dndSpinner.setSelection(dndMode.ordinal());
                }

                // Records whether any channel was rewritten, so the list is rebound only then.
                boolean modified = false;

                for(AudioChannel channel:entry.getChannels()){
                    StreamType streamType = StreamType.fromStreamId(channel.getStreamNumber());
                    if(streamType == null)continue;
                    // With a silenced ringer, streams tied to the ringer cannot be unmuted or
                    // set above their minimum. UN_MUTE becomes DONT_CHANGE, and a set volume is
                    // lowered to the minimum.
                    if(ringerMode.isSilenced()) {
                        //Check for channel modes that are counter to channel silencing.
                        if(!streamType.isIndependentOfRinger()) {
                            if (channel.getMode().equals(VolumeAction.UN_MUTE)) {
                                channel.setMode(VolumeAction.DONT_CHANGE);
                            }else if(channel.getMode().equals(VolumeAction.SET_VOLUME)){
                                channel.setVolumeIndex(AudioStateManager.getInstance(getContext())
                                        .getMinVolume(streamType));
                            }
                            // Written back for every ringer-tied stream while the ringer is
                            // silenced, even when its mode was neither UN_MUTE nor SET_VOLUME, so
                            // modified turns true as soon as one such channel exists.
                            entry.setChannel(channel);
                            modified = true;
                        }
                    }

                }

                if(EntranceEditorFragment.this.profile != null) {
                    if(modifyingEntrance){
                        EntranceEditorFragment.this.profile.setOnActiveSetting(entry);
                    }else{
                        EntranceEditorFragment.this.profile.setOnInactiveSetting(entry);
                    }
                    saveProfileAndRefresh(getContext(), false);
                }else {
                    TimedSilence silence = TimedSilence.loadInstance(getContext());
                    SilenceSetting setting = silence.getSetting();
                    if (setting != null) {
                        if(modifyingEntrance){
                            setting.setActiveAction(entry);
                        }else{
                            setting.setInactiveAction(entry);
                        }
                        silence.setSetting(setting);
                        silence.restoreSetting(getContext());
                    }
                }
                // Rebinds every row so each reads its updated channel from a fresh loadEntry.
                if(modified){
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });

        // Only the DND section is hidden; its spinner and listener are still set up.
        if(!DndMode.isDNDModeAvailable()){
            dndSettingsLayout.setVisibility(View.GONE);
        }


        return view;
    }

    /**
     * Returns the flag that chooses between the active and inactive setting.
     */
    public boolean getModifyingEntrance(){
        return modifyingEntrance;
    }

    /**
     * Changing the flag after the view exists does not rebuild the spinners or rows.
     */
    public void setModifyingEntrance(boolean modifyingEntrance){
        this.modifyingEntrance = modifyingEntrance;
    }

    /**
     * Writes the flag under the same key restoreProfile reads.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if(bundle != null) {
            bundle.putBoolean("isModifyingEntrance", modifyingEntrance);
        }
    }

    /**
     * One list row for a stream type: title, an optional summary, a spinner of VolumeAction modes
     * and a volume bar shown only for SET_VOLUME. Every listener loads the entry from the
     * fragment, puts the row's channel into it and saves it.
     */
    public static class EntryViewHolder extends RecyclerView.ViewHolder{

        private Context context;
        private TextView titleView;

        private TextView summaryView;
        private Spinner typeSpinner;
        private SeekBar volumeBar;



        public EntryViewHolder(@NonNull View itemView) {
            super(itemView);

            context = itemView.getContext();
            titleView = itemView.findViewById(R.id.H0);
            summaryView = itemView.findViewById(R.id.G0);
            typeSpinner = itemView.findViewById(R.id.F0);
            volumeBar = itemView.findViewById(R.id.I0);
        }

        public void bind(EntranceEditorFragment fragment, RecyclerView.Adapter<EntryViewHolder> adapter, StreamType streamType, int position){
            titleView.setText(context.getString(streamType.getNameResId()));

            boolean hasSummary = streamType.hasSummary();
            if(hasSummary) {
                summaryView.setText(streamType.getSummaryResId());
                summaryView.setVisibility(View.VISIBLE);
            }else{
                summaryView.setVisibility(View.GONE);
            }


            // The listeners below close over this channel object and write it into a freshly
            // loaded entry each time.
            AudioChannel channel = fragment.loadEntry().getChannel(streamType);

            int seekVisible;
            if(channel.getMode().equals(VolumeAction.SET_VOLUME)) seekVisible = View.VISIBLE;
            else seekVisible = View.GONE;
            volumeBar.setVisibility(seekVisible);

            List<VolumeAction> modes = new ArrayList<>(Arrays.asList(VolumeAction.values()));
            // For streams that offer no mute, MUTE and UN_MUTE are left out, so the list is
            // shorter by two.
            if(!streamType.isMuteOffered()){
                modes.remove(VolumeAction.MUTE);
                modes.remove(VolumeAction.UN_MUTE);
            }
            // A stored mode that this stream does not offer, such as MUTE on a stream without
            // mute, is replaced by the first remaining mode and saved at once, so the spinner and
            // the stored entry agree.
            int indexInList = modes.indexOf(channel.getMode());
            if(indexInList < 0 ){
                channel.setMode(modes.get(0));
                indexInList = 0;
                AudioProfile profile = fragment.loadEntry();
                profile.setChannel(channel);
                fragment.saveEntry(profile);
            }

            String[] modeTitles = new String[modes.size()];

            for(int i = 0; i < modeTitles.length; i++){
                modeTitles[i] = context.getString(modes.get(i).getStringResourceNum());
            }

            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context,
                    android.R.layout.simple_spinner_dropdown_item,
                    modeTitles );
            typeSpinner.setAdapter(arrayAdapter);
            typeSpinner.setSelection(indexInList);
            typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int itemPosition, long id) {
                    // The previous mode is read before setMode; when the choice equals it nothing
                    // is saved, so a callback for the mode already shown does no write.
                    VolumeAction prev = channel.getMode();
                    VolumeAction mode = modes.get(itemPosition);
                    channel.setMode(mode);
                    if(prev != null && prev.equals(channel.getMode())) return;
                    AudioProfile profile = fragment.loadEntry();
                    profile.setChannel(channel);
                    // Unmuting a stream tied to the ringer would clash with a silenced ringer, so
                    // the ringer is set to NORMAL. The ringer spinner is refreshed after the save
                    // so it shows the stored value.
                    if(!streamType.isIndependentOfRinger() && mode.equals(VolumeAction.UN_MUTE)){
                        profile.setRingerMode(RingerMode.NORMAL);
                    }
                    fragment.saveEntry(profile);
                    // Rebinding this row updates the volume bar's visibility for the new mode.
                    adapter.notifyItemChanged(position);
                    fragment.refreshRingerSpinner();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // With no selection the channel falls back to DONT_CHANGE and is saved.
                    channel.setMode(VolumeAction.DONT_CHANGE);
                    AudioProfile profile = fragment.loadEntry();
                    profile.setChannel(channel);
                    fragment.saveEntry(profile);
                    adapter.notifyItemChanged(position);
                }
            });

            AudioStateManager audioStateManager = AudioStateManager.getInstance(context);
            int minVolume = audioStateManager.getMinVolume(streamType);
            // setMin exists only from API 26; the bar's range is 0 to the stream's maximum, and
            // the stream's minimum is enforced in code instead.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                volumeBar.setMin(0); // 0 is the min value api 26+
            }
            volumeBar.setMax(audioStateManager.getMaxVolume(streamType));
            int volumeIndex = channel.getVolumeIndex();
            // A stored index below the minimum is only shown as the minimum; for example, with
            // minimum 1 and stored 0 the bar shows 1 while 0 stays stored until the user moves the
            // bar.
            if(volumeIndex < minVolume)volumeIndex = minVolume;
            volumeBar.setProgress(volumeIndex);

            volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user moves are handled, so the setProgress calls below do not re-enter
                    // this path.
                    if(!fromUser)return;
                    boolean repair = false;
                    int volume = progress;
                    // A drag below the minimum is clamped, a toast is shown and the bar is moved
                    // back; for example, minimum 1 and progress 0 store 1 and reset the bar to 1,
                    // animated on API 24 and above.
                    if(progress < minVolume){
                        volume = minVolume;
                        Toast.makeText(fragment.getContext(), R.string.k2, Toast.LENGTH_SHORT).show();
                        repair = true;
                    }
                    channel.setVolumeIndex(volume);
                    AudioProfile profile = fragment.loadEntry();
                    profile.setChannel(channel);
                    // A nonzero volume on a stream tied to the ringer cannot hold while the
                    // ringer is silenced, so the ringer is switched to NORMAL.
                    if((progress > 0 && !streamType.isIndependentOfRinger() && profile.getRingerMode().isSilenced())){
                        profile.setRingerMode(RingerMode.NORMAL);
                        fragment.refreshRingerSpinner();
                    }
                    if(repair){
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                            volumeBar.setProgress(minVolume, true);
                        }else {
                            volumeBar.setProgress(minVolume);
                        }
                    }
                    fragment.saveEntry(profile);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }
    }
}

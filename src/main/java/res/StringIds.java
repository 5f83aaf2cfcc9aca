/*
 * Maps string resource ids to constants for month names, appointment messages, call prompts, 48
 * numbered slot labels and the API, appointments and counsellors URLs. Each field holds an int id,
 * not the text; Context.getString resolves it. Fields are sorted alphabetically as text, which
 * interleaves the groups and places slot10 before slot2.
 */
package res;

import com.briletro.amber.R;

/**
 * Resource id constants.
 */
public final class StringIds {
    /**
     * The three URL constants, apiUrl, appointmentsUrl and therapistsUrl, are spread apart by the
     * alphabetical order rather than grouped together.
     */
    public static final int apiUrl = R.string.apiUrl;
    /**
     * The cancellation failure and success texts sit side by side; code reporting a cancel result
     * picks one of the pair.
     */
    public static final int appointmentCancelFailed = R.string.appointmentCancelFailed;
    public static final int appointmentCancelled = R.string.appointmentCancelled;
    public static final int appointmentsUrl = R.string.appointmentsUrl;
    /**
     * Twelve month names in total, one per calendar month, but in alphabetical order, so an array
     * built from these fields in declaration order would not run from January to December.
     */
    public static final int april = R.string.april;
    public static final int august = R.string.august;
    public static final int callNotAvailable = R.string.callNotAvailable;
    public static final int december = R.string.december;
    public static final int defaultSlotText = R.string.defaultSlotText;
    public static final int february = R.string.february;
    public static final int january = R.string.january;
    /**
     * Message and title of the join-call prompt are kept as two separate resources.
     */
    public static final int joinCallMessage = R.string.joinCallMessage;
    public static final int joinCallTitle = R.string.joinCallTitle;
    public static final int july = R.string.july;
    public static final int june = R.string.june;
    public static final int march = R.string.march;
    public static final int may = R.string.may;
    public static final int noAppointmentInSlot = R.string.noAppointmentInSlot;
    public static final int november = R.string.november;
    public static final int october = R.string.october;
    public static final int september = R.string.september;
    /**
     * slot1 through slot48 form a gapless numbered run; code that looks up a slot label by number
     * must map the number to these fields itself, because declaration order is textual: slot1,
     * slot10, slot11 and so on to slot19, then slot2.
     */
    public static final int slot1 = R.string.slot1;
    public static final int slot10 = R.string.slot10;
    public static final int slot11 = R.string.slot11;
    public static final int slot12 = R.string.slot12;
    public static final int slot13 = R.string.slot13;
    public static final int slot14 = R.string.slot14;
    public static final int slot15 = R.string.slot15;
    public static final int slot16 = R.string.slot16;
    public static final int slot17 = R.string.slot17;
    public static final int slot18 = R.string.slot18;
    public static final int slot19 = R.string.slot19;
    public static final int slot2 = R.string.slot2;
    public static final int slot20 = R.string.slot20;
    public static final int slot21 = R.string.slot21;
    public static final int slot22 = R.string.slot22;
    public static final int slot23 = R.string.slot23;
    public static final int slot24 = R.string.slot24;
    public static final int slot25 = R.string.slot25;
    public static final int slot26 = R.string.slot26;
    public static final int slot27 = R.string.slot27;
    public static final int slot28 = R.string.slot28;
    public static final int slot29 = R.string.slot29;
    public static final int slot3 = R.string.slot3;
    public static final int slot30 = R.string.slot30;
    public static final int slot31 = R.string.slot31;
    public static final int slot32 = R.string.slot32;
    public static final int slot33 = R.string.slot33;
    public static final int slot34 = R.string.slot34;
    public static final int slot35 = R.string.slot35;
    public static final int slot36 = R.string.slot36;
    public static final int slot37 = R.string.slot37;
    public static final int slot38 = R.string.slot38;
    public static final int slot39 = R.string.slot39;
    public static final int slot4 = R.string.slot4;
    public static final int slot40 = R.string.slot40;
    public static final int slot41 = R.string.slot41;
    public static final int slot42 = R.string.slot42;
    public static final int slot43 = R.string.slot43;
    public static final int slot44 = R.string.slot44;
    public static final int slot45 = R.string.slot45;
    public static final int slot46 = R.string.slot46;
    public static final int slot47 = R.string.slot47;
    public static final int slot48 = R.string.slot48;
    public static final int slot5 = R.string.slot5;
    public static final int slot6 = R.string.slot6;
    public static final int slot7 = R.string.slot7;
    public static final int slot8 = R.string.slot8;
    public static final int slot9 = R.string.slot9;
    public static final int therapistsUrl = R.string.therapistsUrl;
}

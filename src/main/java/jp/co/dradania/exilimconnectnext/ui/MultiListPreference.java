package jp.co.dradania.exilimconnectnext.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Arrays;

import jp.co.dradania.exilimconnectnext.R;

/**
 * ListPreference と同様<br>
 * entries に対応する entryValues に加え、<br>
 * entries2 に対応する entryValues2 を持ちます。<br>
 * <br>
 * ListPreference の DefaultValue, Key の他に Key をもう一つ持ちます。<br>
 * Key2 は key2 属性で指定します。<br>
 * 両方の値を利用して summary を構築することもできます。<br>
 * summary 属性に同じように書式つき文字列を指定します。<br>
 */
public class MultiListPreference extends DialogPreference {

	/** ログ出力用のタグ */
    private static final String TAG = MultiListPreference.class.getSimpleName();

    /** 1つめの選択肢を格納するリスト */
    private CharSequence[] mEntries1;
    /** 1つめの選択肢に対応した値を格納するリスト */
    private CharSequence[] mEntryValues1;
    /** 1つめの選択肢を表示するリスト */
    private ListView mListView1;
    /** 2つめの選択肢を格納するリスト */
    private CharSequence[] mEntries2;
    /** 2つめの選択肢に対応した値を格納するリスト */
    private CharSequence[] mEntryValues2;
    /** 2つめの選択肢を表示するリスト */
    private ListView mListView2;
    /** 2つめの設定値が格納されたプリファレンス操作をするためのキー */
    private String mKey2;
    /** Summary フォーマット文字列 */
    private String mSummary;
    /** 現在の選択値を保持 */
    private String mValue1;
    /** 現在の選択値を保持 */
    private String mValue2;
    /** 選択値が設定されているか */
    private boolean mValueSet1;
    /** 選択値が設定されているか */
    private boolean mValueSet2;
    /** 現在選択中位置を格納 */
    private int mClickedDialogEntryIndex1;
    /** 現在選択中位置を格納 */
    private int mClickedDialogEntryIndex2;

    /**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param attrs 属性
	 * @param defStyle デフォルトスタイル
	 */
    public MultiListPreference(Context context, AttributeSet attrs, int defStyle) {

    	super(context, attrs, defStyle);

    	Log.d(TAG, "MultiListPreference 1");
    	// 属性を読み込む
    	fillWithAttrs(context, attrs, defStyle);
    }

    /**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param attrs 属性
	 */
    public MultiListPreference(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	// Passes defStyle 0, so no default style supplies attributes.
    	fillWithAttrs(context, attrs, 0);
    }

    /**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
    public MultiListPreference(Context context) {
    	// With null attrs every array, key2 and the summary format stay null until the setters
    	// fill them.
    	this(context, null);
    }

    /**
     * 属性を読み込む
	 * @param context コンテキスト
	 * @param attrs 属性
	 * @param defStyle デフォルトスタイル
	 */
    private void fillWithAttrs(Context context, AttributeSet attrs, int defStyle) {

    	// styleableの読込
    	TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MultiListPreference, defStyle, 0);

    	// styleableから各項目を読み込む
    	mEntries1 = a.getTextArray(R.styleable.MultiListPreference_entries1);
    	mEntryValues1 = a.getTextArray(R.styleable.MultiListPreference_entryValues1);
    	mEntries2 = a.getTextArray(R.styleable.MultiListPreference_entries2);
    	mEntryValues2 = a.getTextArray(R.styleable.MultiListPreference_entryValues2);
    	mKey2 = a.getString(R.styleable.MultiListPreference_key2);
    	// This summary is used as the format pattern in getSummary, not as plain text.
    	mSummary = a.getString(R.styleable.MultiListPreference_summary);

    	// styleableの解放
        a.recycle();

    	Log.d(TAG, "mEntries1: " + Arrays.toString(mEntries1));
    	Log.d(TAG, "mEntryValues1: " + Arrays.toString(mEntryValues1));
    	Log.d(TAG, "mEntries2: " + Arrays.toString(mEntries2));
    	Log.d(TAG, "mEntryValues2: " + Arrays.toString(mEntryValues2));
    	Log.d(TAG, "mKey2: " + mKey2);
    	Log.d(TAG, "mSummary: " + mSummary);
    }

    /**
	 * 配列から対応文字列を取得
	 * @param a 配列
	 * @param index 対象アイテム番号
	 * @return 対応文字列
	 */
    @Override
    protected Object onGetDefaultValue( TypedArray a, int index ) {
        // The default value is read as a string and later applied to both values.
        return a.getString( index );
    }

    /**
	 * 初期値を設定
	 * @param restorePersistedValue 復旧するかどうか
	 * @param defaultValue デフォルト値
	 */
    @Override
    protected void onSetInitialValue( boolean restorePersistedValue, Object defaultValue ) {
        // Without restored values, the single defaultValue string is applied to both values. On
        // restore, the current field value is the fallback for a key with nothing stored.
        setValue1( restorePersistedValue ? getPersistedString( mValue1 ) : ( String ) defaultValue );
        String currentKey = getKey();
        // The Preference persists only under getKey(), so the key is switched to key2 to read the
        // second value. It must be put back right after, or later reads and writes of the first
        // value would use key2.
        setKey( mKey2 );
        setValue2( restorePersistedValue ? getPersistedString( mValue2 ) : ( String ) defaultValue );
        setKey( currentKey );
    }

    /**
	 * 表示用テキスト取得
	 * @return テキスト
	 */
    @Override
    public CharSequence getSummary() {

    	final CharSequence entry1 = getEntry1();
        final CharSequence entry2 = getEntry2();

        // サマリー未設定の場合の考慮
        if( mSummary == null ) {

        	// Without a format string, the plain summary from the base class is shown.
        	return super.getSummary();
        }
        // mSummary is a Formatter pattern taking entry1 and then entry2. For example, "%1$s /
        // %2$s" with "Auto" and "High" gives "Auto / High". A value with no matching entry shows
        // as an empty string.
        return String.format( mSummary, entry1 == null ? "" : entry1, entry2 == null ? "" : entry2 );
    }

    /**
	 * 表示文字列を設定
	 * @param summary テキスト
	 */
    @Override
    public void setSummary( CharSequence summary ) {

        super.setSummary( summary );
        // Keeps the format string in step with setSummary, so getSummary uses the new text as the
        // pattern. A null summary clears it and falls back to the base summary.
        if( summary == null && mSummary != null ) {

            mSummary = null;

        } else if( summary != null && !summary.equals( mSummary ) ) {

            mSummary = summary.toString();
        }
    }

    /**
	 * ダイアログバインド時
	 * @param view
	 */
    @Override
    protected void onBindDialogView( View view ) {

        super.onBindDialogView( view );

        // All four arrays are required before the dialog is bound.
        if( mEntries1 == null || mEntryValues1 == null || mEntries2 == null || mEntryValues2 == null ) {

            throw new IllegalStateException( "MultiListPreference requires an entries array and an entryValues array." );
        }

        mListView1 = ( ListView ) view.findViewById( R.id.select_dialog_listview_1 );
        CharSequence[] temp = mEntries1;
        // Both lists use the same row layout, whose text view must have the id android:id/text1.
        mListView1.setAdapter( new CheckedItemAdapter( getContext(), R.layout.item_singlechoice, android.R.id.text1, temp ) );
        mListView1.setChoiceMode( ListView.CHOICE_MODE_SINGLE );
        // Preselects the row of the stored value. The index is -1 when no entry value matches.
        mClickedDialogEntryIndex1 = getValueIndex1();
        mListView1.setItemChecked( mClickedDialogEntryIndex1, true );
        mListView1.setSelection( mClickedDialogEntryIndex1 );
        mListView1.setOnItemClickListener( new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
                // Only remembers the tap; nothing is stored until the dialog closes with the
                // positive button.
                mClickedDialogEntryIndex1 = position;
            }
        } );

        mListView2 = ( ListView ) view.findViewById( R.id.select_dialog_listview_2 );
        temp = mEntries2;
        mListView2.setAdapter( new CheckedItemAdapter( getContext(), R.layout.item_singlechoice, android.R.id.text1, temp ) );
        mListView2.setChoiceMode( ListView.CHOICE_MODE_SINGLE );
        mClickedDialogEntryIndex2 = getValueIndex2();
        mListView2.setItemChecked( mClickedDialogEntryIndex2, true );
        mListView2.setSelection( mClickedDialogEntryIndex2 );
        mListView2.setOnItemClickListener( new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
                // Same as the first list: the tap is kept only until the dialog closes.
                mClickedDialogEntryIndex2 = position;
            }
        } );
    }

    /**
	 * ダイアログ閉じる時
	 * @param positiveResult PositiveButton が押されたら true
	 */
    @Override
    protected void onDialogClosed( boolean positiveResult ) {
        super.onDialogClosed( positiveResult );

        // Cancel or back keeps both stored values and drops both taps.
        if( positiveResult ) {

            // 1つめのチェック
            if( mClickedDialogEntryIndex1 >= 0 && mEntryValues1 != null ) {

                // The list position indexes entryValues1, so that array must be at least as long
                // as entries1.
                String value = mEntryValues1[mClickedDialogEntryIndex1].toString();
                // The change listener runs once per list, each time with only that list's value.
                // It can accept one value and reject the other, and it cannot tell which list a
                // value came from.
                if( callChangeListener( value ) ) {

                    setValue1( value );
                }
            }

            // 2つめのチェック
            if( mClickedDialogEntryIndex2 >= 0 && mEntryValues2 != null ) {

                String value = mEntryValues2[mClickedDialogEntryIndex2].toString();
                // Same listener as for the first list, now given the second value alone.
                if( callChangeListener( value ) ) {

                    setValue2( value );
                }

            }

        }
    }

    /**
	 * 状態を保存
	 * @return 保存状態の設定
	 */
    @Override
    protected Parcelable onSaveInstanceState() {

    	Parcelable superState = super.onSaveInstanceState();
        // Persistent values are read back from SharedPreferences through onSetInitialValue, so
        // only the base state is kept here.
        if( isPersistent() ) {

            // No need to save instance state since it's persistent
            return superState;
        }

        // Keeps both values across recreation when they are not persisted.
        final SavedState myState = new SavedState( superState );
        myState.mValue1 = getValue1();
        myState.mValue2 = getValue2();

        return myState;
    }

    /**
     * 保存状態から復元
	 * @param state 保存状態
	 */
    @Override
    protected void onRestoreInstanceState( Parcelable state ) {
        // Compares the exact class, so any other state object, including a subclass, goes to the
        // base class unread.
        if( state == null || !state.getClass().equals( SavedState.class ) ) {

            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState( state );
            return;
        }

        SavedState myState = ( SavedState ) state;
        super.onRestoreInstanceState( myState.getSuperState() );

        // Restores through the setters, which persist again and notify when the value differs.
        setValue1( myState.mValue1 );
        setValue2( myState.mValue2 );
    }

    /**
     * Sets the human-readable entries to be shown in the list. This will be
     * shown in subsequent dialogs.<br>
     * <br>
     * Each entry must have a corresponding index in
     * {@link #setEntryValues1(CharSequence[])}.
     *
     * @param arrayRes The entries array resource.
     * @see #setEntryValues1(CharSequence[])
     */
	public void setEntries1( int arrayRes ) {
        setEntries1( getContext().getResources().getTextArray( arrayRes ) );
    }

	/**
     * Sets the human-readable entries to be shown in the list. This will be
     * shown in subsequent dialogs.<br>
     * <br>
     * Each entry must have a corresponding index in
     * {@link #setEntryValues1(CharSequence[])}.
     *
     * @param entries The entries.
     * @see #setEntryValues1(CharSequence[])
     */
    public void setEntries1( CharSequence[] entries ) {
        mEntries1 = entries;
    }

    /**
     * Sets the list of values to be associated with an entry. The entry-value
     * list needs to have the same length as the entries list. These values are
     * saved to the SharedPreferences when an entry is chosen.
     *
     * @param entryValuesRes The entry values array resource.
     * @see #setEntries1(CharSequence[])
     */
    public void setEntryValues1( int entryValuesRes ) {
        setEntryValues1( getContext().getResources().getTextArray( entryValuesRes ) );
    }

    /**
     * Sets the list of values to be associated with an entry. The entry-value
     * list needs to have the same length as the entries list. These values are
     * saved to the SharedPreferences when an entry is chosen.
     *
     * @param entryValues The entry values.
     * @see #setEntries1(CharSequence[])
     */
    public void setEntryValues1( CharSequence[] entryValues ) {
        mEntryValues1 = entryValues;
    }

    /**
     * Returns the value of the preference. This is the value which persists to
     * SharedPreferences.
     *
     * @return The value of the preference.
     */
    public String getValue1() {
        return mValue1;
    }

    /**
     * Sets the value of the preference and persists it.
     * Always persists the first time, and notifies only when the value changes.
     *
     * @param value the value which sets the current value.
     */
    public void setValue1( String value ) {
        Log.v( TAG, "setValue1(" + value + ")" );

        final boolean changed = !TextUtils.equals( mValue1, value );
        // mValueSet1 makes the first call persist even when the value equals the current field, so
        // initialisation always writes the stored value once.
        if( changed || !mValueSet1 ) {

            mValue1 = value;
            mValueSet1 = true;

            persistString( value );
            // Listeners and the summary are refreshed only on a real change.
            if( changed ) {

                notifyChanged();
            }
        }
    }

    /**
     * Returns the entry corresponding to the current value.
     *
     * @return The entry corresponding to the current value, or null.
     */
    public CharSequence getEntry1() {

        int index = getValueIndex1();
        // The index comes from entryValues1 but is used on entries1, so both arrays must have the
        // same length. A longer values array throws ArrayIndexOutOfBoundsException here.
        return index >= 0 && mEntries1 != null ? mEntries1[index] : null;
    }

    /**
     * Returns the entry value index corresponding to the current value.
     *
     * @return The entry value index corresponding to the current value, or -1.
     */
    private int getValueIndex1() {

        return findIndexOfValue1( mValue1 );
    }

    /**
     * From an entry value, returns the index of the corresponding entry in
     * {@link #setEntryValues1(CharSequence[])}.
     *
     * @param value The entry value whose index should be returned.
     * @return The index of the value, or -1 if not found.
     */
    public int findIndexOfValue1( String value ) {

        if( value != null && mEntryValues1 != null ) {
            // Searches from the end, so a value listed twice returns the last index. For example,
            // {"a","b","a"} with "a" gives 2.
            for( int i = mEntryValues1.length - 1; i >= 0; i-- ) {
                if( mEntryValues1[i].equals( value ) ) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Sets the human-readable entries to be shown in the list. This will be
     * shown in subsequent dialogs.<br>
     * <br>
     * Each entry must have a corresponding index in
     * {@link #setEntryValues2(CharSequence[])}.
     *
     * @param arrayRes The entries array resource.
     * @see #setEntryValues2(CharSequence[])
     */
	public void setEntries2( int arrayRes ) {
        setEntries2( getContext().getResources().getTextArray( arrayRes ) );
    }

	/**
     * Sets the human-readable entries to be shown in the list. This will be
     * shown in subsequent dialogs.<br>
     * <br>
     * Each entry must have a corresponding index in
     * {@link #setEntryValues2(CharSequence[])}.
     *
     * @param entries The entries.
     * @see #setEntryValues2(CharSequence[])
     */
    public void setEntries2( CharSequence[] entries ) {
        mEntries2 = entries;
    }

    /**
     * Sets the list of values to be associated with an entry. The entry-value
     * list needs to have the same length as the entries list. These values are
     * saved to the SharedPreferences when an entry is chosen.
     *
     * @param entryValuesRes The entry values array resource.
     * @see #setEntries2(CharSequence[])
     */
    public void setEntryValues2( int entryValuesRes ) {
        setEntryValues2( getContext().getResources().getTextArray( entryValuesRes ) );
    }

    /**
     * Sets the list of values to be associated with an entry. The entry-value
     * list needs to have the same length as the entries list. These values are
     * saved to the SharedPreferences when an entry is chosen.
     *
     * @param entryValues The entry values.
     * @see #setEntries2(CharSequence[])
     */
    public void setEntryValues2( CharSequence[] entryValues ) {
        mEntryValues2 = entryValues;
    }

    /**
     * Returns the value of the preference. This is the value which persists to
     * SharedPreferences.
     *
     * @return The value of the preference.
     */
    public String getValue2() {
        return mValue2;
    }

    /**
     * Sets the second value of the preference and persists it under key2.
     * Always persists the first time, and notifies only when the value changes.
     *
     * @param value the value which sets the current value.
     */
    public void setValue2( String value ) {
        Log.v( TAG, "setValue2(" + value + ")" );
        final boolean changed = !TextUtils.equals( mValue2, value );
        // Same first-time rule as setValue1: the first call always persists.
        if( changed || !mValueSet2 ) {

            mValue2 = value;
            mValueSet2 = true;
            // Persisting writes under getKey(), so the key is switched to key2 for the write and
            // restored afterwards, also before notifyChanged runs.
            String currentKey = getKey();
            setKey( mKey2 );
            persistString( value );
            setKey( currentKey );

            if( changed ) {
                notifyChanged();
            }
        }
    }

    /**
     * Returns the entry corresponding to the current value.
     *
     * @return The entry corresponding to the current value, or null.
     */
    public CharSequence getEntry2() {

        int index = getValueIndex2();
        // entries2 must match entryValues2 in length, as in getEntry1.
        return index >= 0 && mEntries2 != null ? mEntries2[index] : null;
    }

    /**
     * Returns the entry value index corresponding to the current value.
     *
     * @return The entry value index corresponding to the current value, or -1.
     */
    private int getValueIndex2() {

        return findIndexOfValue2( mValue2 );
    }

    /**
     * From an entry value, returns the index of the corresponding entry in
     * {@link #setEntryValues2(CharSequence[])}.
     *
     * @param value The entry value whose index should be returned.
     * @return The index of the value, or -1 if not found.
     */
    public int findIndexOfValue2( String value ) {

        if( value != null && mEntryValues2 != null ) {

            // Searches from the end, so duplicate values return the last index.
            for( int i = mEntryValues2.length - 1; i >= 0; i-- ) {

                if( mEntryValues2[i].equals( value ) ) {

                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * アダプター
     */
    private static class CheckedItemAdapter extends ArrayAdapter<CharSequence> {

    	/**
		 * コンストラクタ
    	 * @param context コンテキスト
    	 * @param resource レイアウトのリソースID
    	 * @param textViewResourceId テキストビューのリソースID
    	 * @param objects オブジェクト
    	 */
        public CheckedItemAdapter( Context context, int resource, int textViewResourceId, CharSequence[] objects ) {
            super( context, resource, textViewResourceId, objects );
        }

        /**
		 * アイテムID取得
		 * @param position ポジション
		 * @return アイテムID
		 */
        @Override
        public long getItemId( int position ) {
            // The item id is the position. The arrays do not change while the dialog is shown, so
            // the ids stay the same.
            return position;
        }

        /**
		 * すべてのアイテムのIDは安定しています。<br>
		 * @return 安定性
		 */
        @Override
        public boolean hasStableIds() {
            // Tells ListView it may keep checked rows by id.
            return true;
        }
    }

    /**
     * 保存状態
     */
    private static class SavedState extends Preference.BaseSavedState {
        String mValue1;
        String mValue2;

	    public SavedState( Parcel source ) {

	        super( source );
	        // The read order must match writeToParcel: base state, value1, then value2.
	        mValue1 = source.readString();
	        mValue2 = source.readString();
	    }

	    /**
		 * 書き出し
		 * @param dest 出力先
		 * @param flags 制御フラグ
		 */
	    @Override
	    public void writeToParcel( Parcel dest, int flags ) {

	        super.writeToParcel( dest, flags );
	        // The order here is the one the Parcel constructor reads back.
	        dest.writeString( mValue1 );
	        dest.writeString( mValue2 );
	    }

	    public SavedState( Parcelable superState ) {
	        super( superState );
	    }

	    public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

	        @Override
	        public SavedState createFromParcel( Parcel in ) {
	            return new SavedState( in );
	        }

	        @Override
	        public SavedState[] newArray( int size ) {
	            return new SavedState[size];
	        }
	    };
    }

}

/*
 * Splits a date range into consecutive chunks of a set number of days and returns each chunk as a
 * pair of start and end strings. A caller first calls newDateRange(), which resets state and
 * unlocks the chainable setters. It then sets a start and an end, each either as a DateTime or as
 * a relative string such as today, yesterday or 5daysAgo, and finally calls split(). When both
 * ends are absolute the chunks are formatted dates; otherwise any absolute end becomes a days-ago
 * count against the current date in its own zone, and the chunks are relative strings. After
 * split() the setters refuse to run until newDateRange() is called again.
 */
package tenx.common.plumblets.utilities;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;

import tenx.common.utils.Snippets;
import tenx.common.plumblets.PlumbletConstants;
import tenx.common.plumblets.Utilities;

public class GADateRangeSplitter
{

  public static final String DAYS_AGO = "daysAgo";
  public static final String GA_REGEX_RELATIVE_DATE_TODAY = "today";
  public static final String GA_REGEX_RELATIVE_DATE_YESTERDAY = "yesterday";
  /**
   * Group 1 captures the digit run that getDaysAgo(String) parses; group 2 is the literal suffix.
   */
  public static final String GA_REGEX_RELATIVE_DATE_NDAYSAGO = "([0-9]+)(" + DAYS_AGO + ")";

  boolean _absStartDateSet = false;
  boolean _absEndDateSet = false;

  boolean _relativeStartDateSet = false;
  boolean _relativeEndDateSet = false;



  DateTime _absStartDate;
  DateTime _absEndDate;

  /**
   * -1 marks an unset relative end. A set count is zero or more, and a larger count is an earlier
   * day.
   */
  int _relativeStartDate = -1;
  int _relativeEndDate = -1;

  /**
   * Gates every setter and split(). Only newDateRange() sets it to true, so a fresh instance
   * rejects all of those calls until then.
   */
  boolean _newDateRange = false;
  /**
   * Set once split() has built the result. It blocks further setters and makes later split() calls
   * reuse the same list.
   */
  boolean _split = false;
  boolean _enforceChronology = false;

  
  ArrayList<Pair<String, String>> _splitDateRange;
  

  String _dateFormat = null;
  /**
   * Chunk length in days. Zero or below makes the split methods emit the whole range as one pair.
   */
  int _splitSizeInDays = 1;

  public GADateRangeSplitter newDateRange()
  {
    // _enforceChronology is not touched here, so that choice carries over from the previous range.
    _absStartDateSet = false;
    _absEndDateSet = false;

    _relativeStartDateSet = false;
    _relativeEndDateSet = false;

    _absStartDate = null;
    _absEndDate = null;

     _relativeStartDate = -1;
    _relativeEndDate = -1;

    _newDateRange = false;

    if (_splitDateRange != null)
    {
      // split() hands out copies, so clearing this list leaves the callers' lists alone.
      _splitDateRange.clear();
      _splitDateRange = null;
    }
    
    _splitDateRange = new ArrayList<>();

    _dateFormat = null;

    _splitSizeInDays = 1;

    _newDateRange = true; //chaining only begins now!
    _split = false;

    return this;
  }

  public void ThrowIfNotNewDateRange()
  {
    if (_newDateRange == false)
    {
      throw new IllegalStateException(
              "Please call newDateRange() first and then other 'set' methods as needed...before calling this method!");
    }
  }
  
  public void ThrowIfSplit()
  {
    if (_split == true)
    {
      throw new IllegalStateException(
              "Cannot call set methods once split() has been called. Please call newDateRange() first...!");
    }
  }

  public GADateRangeSplitter setStartDate(DateTime start)
  {
    ThrowIfNotNewDateRange();
    ThrowIfSplit();
    
    Snippets.ThrowIfNull(start, "start cannot be null!");
    _absStartDateSet = true;
    _relativeStartDateSet = false;
    // Truncating to midnight keeps chunk boundaries on whole days when splitAbsolutes adds days.
    _absStartDate = start.withTimeAtStartOfDay();
    _relativeStartDate = -1;
    return this;
  }

  public GADateRangeSplitter setEndDate(DateTime end)
  {
    ThrowIfNotNewDateRange();
    ThrowIfSplit();
    
    Snippets.ThrowIfNull(end, "end cannot be null!");
    _absEndDateSet = true;
    _relativeEndDateSet = false;
    _absEndDate = end.withTimeAtStartOfDay();
    _relativeEndDate = -1;
    return this;
  }

  private int getDaysAgo(String relativeDate)
  {
    int result = -1;
    Snippets.ThrowIfNullOrEmptyString(relativeDate, "relativeStart cannot be null or empty!");

    // Pattern.matches needs the whole string to match, so only the exact words today and yesterday
    // qualify here.
    if (Pattern.matches(GA_REGEX_RELATIVE_DATE_TODAY, relativeDate))
    {
      result = 0;
    }
    else if (Pattern.matches(GA_REGEX_RELATIVE_DATE_YESTERDAY, relativeDate))
    {
      result = 1;
    }
    else
    {
      Pattern p = Pattern.compile(GA_REGEX_RELATIVE_DATE_NDAYSAGO);
      Matcher m = p.matcher(relativeDate);

      // find() accepts the pattern anywhere in the string; for 7daysAgo, group 1 is 7. A digit run
      // too large for an int makes parseInt throw NumberFormatException.
      if (m.find())
      {
        String daysAgoStr = m.group(1);
        result = Integer.parseInt(daysAgoStr);
      }
      else
      {
        throw new IllegalArgumentException(relativeDate + " is an invalid relative date!");
      }
    }
    
    return result;
  }
  
  /**
   * Parses the passed-in absoluteDate against the current date of the same
   * timzezone and figures out how many days ago it was.
   */
  private int getDaysAgo(DateTime absoluteDate)
  {
    DateTimeZone dtz = absoluteDate.getZone();
    DateTime now = DateTime.now(dtz);
    // Comparing local dates ignores the time of day. A date after today gives a negative count.
    return Days.daysBetween(absoluteDate.toLocalDate(), now.toLocalDate()).getDays();
  }
  
  /**
   * Converts daysAgo into a String of the appropriate format.
   */
  private String getRelativeDate(int daysAgo)
  {
    String result = null;
    
    if (daysAgo < 0)
    {
      throw new IllegalArgumentException("daysAgo cannot be less than zero!!");
    }
    else if (daysAgo == 0)
    {
      result = GA_REGEX_RELATIVE_DATE_TODAY;
    }
    else if (daysAgo == 1)
    {
      result = GA_REGEX_RELATIVE_DATE_YESTERDAY;
    }
    else
    {
      // For example, 5 becomes 5daysAgo, the form getDaysAgo(String) reads back.
      result = daysAgo + DAYS_AGO;
    }
    
    return result;
  }
  

  public GADateRangeSplitter setStartDate(String relativeStart)
  {
    ThrowIfNotNewDateRange();
    ThrowIfSplit();
    
    // Like the absolute setter, this replaces whichever start was set before.
    _relativeStartDate = getDaysAgo(relativeStart);
    _relativeStartDateSet = true;
    _absStartDateSet = false;
    _absStartDate = null;
    return this;
  }

  public GADateRangeSplitter setEndDate(String relativeEnd)
  {
    ThrowIfNotNewDateRange();
    ThrowIfSplit();
    _relativeEndDate = getDaysAgo(relativeEnd);
    _relativeEndDateSet = true;
    _absEndDateSet = false;
    _absEndDate = null;
    return this;
  }

  public GADateRangeSplitter setOutputDateFormat(String format)
  {
    ThrowIfNotNewDateRange();
    ThrowIfSplit();
    
    Snippets.ThrowIfNullOrEmptyString(format, "format cannot be null or empty!");
    _dateFormat = format;
    return this;
  }

  public GADateRangeSplitter setSplitSizeInDays(int splitSizeInDays)
  {
    ThrowIfNotNewDateRange();
    ThrowIfSplit();
    
    Snippets.ThrowIfLessThan(0, splitSizeInDays);
    _splitSizeInDays = splitSizeInDays;
    return this;
  }

  public GADateRangeSplitter enforceChronology()
  {
    ThrowIfNotNewDateRange();
    ThrowIfSplit();
    
    _enforceChronology = true;
    return this;
  }

  public GADateRangeSplitter doNotEnforceChronology()
  {
    ThrowIfNotNewDateRange();
    ThrowIfSplit();
    
    _enforceChronology = false;
    return this;
  }

  private void chronologizeAbsolutes() throws Exception
  {
    Snippets.ThrowIfNull(_absStartDate, "Absolute start date is not set!");
    Snippets.ThrowIfNull(_absEndDate, "Absolute end date is not set!");
    
    // Both dates must share a zone before they are compared, swapped or stepped through day by
    // day.
    if (Snippets.IsSameTimezone(_absStartDate, _absEndDate, null, null) == false)
    {
      throw new IllegalArgumentException("Timezone for absolute dates don't match!");
    }
    
    if (_absStartDate.isAfter(_absEndDate))
    {
      if (_enforceChronology)
      {
        throw new IllegalArgumentException("Start date cannot be AFTER the end date!");
      }
      
      // Without enforcement, a reversed range is swapped rather than rejected.
      DateTime tmp = _absEndDate;
      _absEndDate = _absStartDate;
      _absStartDate = tmp;
    }
  }
  
  private void chronologizeRelatives() throws Exception
  {
    Snippets.ThrowIfLessThan(0, _relativeStartDate);
    Snippets.ThrowIfLessThan(0, _relativeEndDate);
    
    // A larger days-ago count lies further in the past, so the start must be at least the end. For
    // example, start 3 with end 10 is reversed and gets swapped to 10 and 3.
    if (_relativeEndDate > _relativeStartDate)
    {
      if (_enforceChronology)
      {
        throw new IllegalArgumentException("Start date cannot be AFTER the end date!");
      }
      
      int tmp = _relativeEndDate;
      _relativeEndDate = _relativeStartDate;
      _relativeStartDate = tmp;
    }
  }
  
  public ArrayList<Pair<String, String>> split() throws Exception
  {
    ThrowIfNotNewDateRange();
    
    // The result is built once. Each call returns its own copy, which newDateRange() leaves alone.
    if (_split == false)
    {
      // Absolute output is used only when both ends are absolute. Any mix, or a missing end, goes
      // through splitHybrid.
      if (_absStartDateSet && _absEndDateSet)
      {
        splitAbsolutes();
      }
      else if (_relativeStartDateSet && _relativeEndDateSet)
      {
        splitRelatives();
      }
      else
      {
        splitHybrid();
      }

      // Set only after a branch finishes. If a branch throws, the instance stays unsplit and the
      // setters still work.
      _split = true;
    }

    return new ArrayList<>(_splitDateRange);
  }

  private void splitAbsolutes() throws Exception
  {
    chronologizeAbsolutes(); //throws exception if inconsistencies exist!
    
    if (_splitSizeInDays <= 0)
    {
      String formattedStart = Utilities.GetStringFromDate(_absStartDate, _dateFormat);
      String formattedEnd = Utilities.GetStringFromDate(_absEndDate, _dateFormat);
      
      Pair<String, String> pair = Pair.of(formattedStart, formattedEnd);
      _splitDateRange.add(pair);
      return;
    }

    DateTime newStart = _absStartDate;
    DateTime newEnd = null;
    
    // With day 1 to day 10 and size 3, the chunks are 1-3, 4-6, 7-9 and 10-10, the last one
    // clipped to the end. The do-while emits at least one pair, even when start equals end.
    do
    {
      newEnd = newStart.plusDays(_splitSizeInDays - 1);

      if (newEnd.isAfter(_absEndDate))
      {
        newEnd = _absEndDate;
      }
      
      String formattedStart = Utilities.GetStringFromDate(newStart, _dateFormat);
      String formattedEnd = Utilities.GetStringFromDate(newEnd, _dateFormat);
      
      Pair<String, String> pair = Pair.of(formattedStart, formattedEnd);
      _splitDateRange.add(pair);
      
      newStart = newEnd.plusDays(PlumbletConstants.PLUS_ONE_DAY);
    } while (newStart.isAfter(_absEndDate) == false);
  }
  
  private void splitRelatives()throws Exception
  {
    chronologizeRelatives(); //throws exception if inconsistencies exist!
    
    // A single-day range such as 4daysAgo to 4daysAgo yields exactly one pair.
    if ( (_relativeStartDate == _relativeEndDate) || (_splitSizeInDays <= 0))
    {
      String formattedStart = getRelativeDate(_relativeStartDate);
      String formattedEnd = getRelativeDate(_relativeEndDate);
      
      Pair<String, String> pair = Pair.of(formattedStart, formattedEnd);
      _splitDateRange.add(pair);
      return;
    }

    int newStart = _relativeStartDate;
    int newEnd = -1;
    
    // Counts down from the start. With 10daysAgo to 3daysAgo and size 3, the pairs are 10-8, 7-5
    // and 4-3; newStart then becomes 2 and the loop stops.
    do
    {
      newEnd = newStart - _splitSizeInDays + 1;

      if (newEnd < _relativeEndDate)
      {
        newEnd = _relativeEndDate;
      }
      
      String formattedStart = getRelativeDate(newStart);
      String formattedEnd = getRelativeDate(newEnd);
      
      Pair<String, String> pair = Pair.of(formattedStart, formattedEnd);
      _splitDateRange.add(pair);
      
      // The next chunk begins one day closer to today than this chunk's end.
      newStart = newEnd - 1;
    } while (newStart >= _relativeEndDate);
  }
    
  private void splitHybrid()throws Exception
  {
    // An end set only as a relative string keeps its count. An end never set keeps -1, which
    // reaches chronologizeRelatives unchanged.
    if (_absStartDate != null)
    {
      // The count is taken against the current date, so the same absolute date maps to a different
      // relative string on a later day.
      _relativeStartDate = getDaysAgo(_absStartDate);
    }
    
    if (_absEndDate != null)
    {
      _relativeEndDate = getDaysAgo(_absEndDate);
    }
    
    splitRelatives();
  }
  
  
}

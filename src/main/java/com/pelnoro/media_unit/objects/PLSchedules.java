/*
 * Decides whether a moment falls inside a set of schedules and finds when that answer next flips.
 * Each Schedule is parsed from JSON into optional limits: a date range, a daily time window,
 * weekdays, an elapsed-realtime window and an on/off interval. Schedule.contains returns false as
 * soon as any limit fails. PLSchedules ORs its schedules and returns defaultValue when it has
 * none. The next-true, next-false and change-list methods build on contains, stepping a day at a
 * time for at most a week.
 */
package com.pelnoro.media_unit.objects;

import android.os.SystemClock;
import android.util.Log;

import com.pelnoro.media_unit.enums.WeekDayConstants;
import com.pelnoro.media_unit.utils.DateUtils;
import com.pelnoro.media_unit.utils.NTPDate;
import com.pelnoro.shared.objects.CollectionsEx;
import com.pelnoro.shared.objects.DateComponents;
import com.pelnoro.shared.objects.DateComponentsRange;
import com.pelnoro.shared.objects.DateEx;
import com.pelnoro.shared.objects.DateRange;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.TimeComponents;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;

/* Коллекция расписаний */

public class PLSchedules
{
		private static final String TAG = "PLSchedules";
		/* Коллекция расписаний */
		public Collection<Schedule> schedules;
		/* Значение, если список расписаний пустой */
		public boolean defaultValue = true;

		/**
		 * When the object has no "schedules" key, the collection stays null and every contains
		 * call returns defaultValue.
		 */
		public PLSchedules(JSONObjectEx data)
		{
				onDataJSON(data);
		}

		/**
		 * Disabled schedules are dropped after parsing, so they never reach contains or the
		 * next-change searches.
		 */
		public PLSchedules(Collection<JSONObjectEx> playlistSettingsList)
		{
				this.schedules = new ArrayList<>();
				for (JSONObjectEx playlistSettings : playlistSettingsList)
				{
						this.schedules.add(new Schedule(playlistSettings));
				}
				/* Выбираем только включенные */
				this.schedules = ListsEx.filter(this.schedules, schedule -> !schedule.disabled);
		}

		public void onDataJSON(JSONObjectEx data)
		{
				try
				{
						// Without the key, the current collection is left untouched. A
						// JSONException partway through leaves the list built so far, before the
						// disabled filter.
						if (data.has("schedules"))
						{
								this.schedules = new ArrayList<>();
								List<JSONObjectEx> list = data.getJSONObjectsRecursive2("schedules");
								for (JSONObjectEx json : list)
								{
										this.schedules.add(new Schedule(json));
								}
								/* Выбираем только включенные */
								this.schedules = ListsEx.filter(this.schedules, schedule -> !schedule.disabled);
						}
				} catch (
						JSONException ex)
				{
						ex.printStackTrace();
				}
		}

		/**
		 * Unlike the single-object form, this one always replaces the collection and keeps
		 * disabled schedules. Schedule.contains still reports them as false.
		 */
		public void onDataJSON(Collection<JSONObjectEx> receiveItems)
		{
				try
				{
						this.schedules = new ArrayList<>();
						for (JSONObjectEx item : receiveItems)
						{
								if (item.has("schedules"))
								{
										List<JSONObjectEx> list = item.getJSONObjects2("schedules");
										List<PLSchedules.Schedule> schedules = ListsEx.transform(list, json -> new PLSchedules.Schedule(json));
										this.schedules.addAll(Objects.requireNonNull(schedules));
								}
						}
				} catch (
						JSONException ex)
				{
						ex.printStackTrace();
				}
		}

		public boolean isEmpty()
		{
				return CollectionsEx.isEmpty(this.schedules);
		}

		public boolean contains(Date date)
		{
				// A null or empty collection gives defaultValue, which is true unless changed.
				// Otherwise one matching schedule is enough. The other contains overloads follow
				// the same rule.
				if (CollectionsEx.isEmpty(this.schedules))
				{
						return this.defaultValue;
				}
				for (Schedule schedule : this.schedules)
				{
						if (schedule.contains(date))
						{
								return true;
						}
				}
				return false;
		}

		public boolean contains(NTPDate date)
		{
				if (CollectionsEx.isEmpty(this.schedules))
				{
						return this.defaultValue;
				}
				for (Schedule schedule : this.schedules)
				{
						if (schedule.contains(date))
						{
								return true;
						}
				}
				return false;
		}

		public boolean contains(DateComponents dateComponents)
		{
				if (CollectionsEx.isEmpty(this.schedules))
				{
						return this.defaultValue;
				}
				for (Schedule schedule : this.schedules)
				{
						if (schedule.contains(dateComponents))
						{
								return true;
						}
				}
				return false;
		}

		/**
		 * For ranges, each Schedule checks only that it is enabled and does not end before the
		 * range starts.
		 */
		public boolean contains(DateRange dateRange)
		{
				if (CollectionsEx.isEmpty(this.schedules))
				{
						return this.defaultValue;
				}
				for (Schedule schedule : this.schedules)
				{
						if (schedule.contains(dateRange))
						{
								return true;
						}
				}
				return false;
		}

		public boolean contains(DateComponentsRange dateRange)
		{
				if (CollectionsEx.isEmpty(this.schedules))
				{
						return this.defaultValue;
				}
				for (Schedule schedule : this.schedules)
				{
						if (schedule.contains(dateRange))
						{
								return true;
						}
				}
				return false;
		}

		/**
		 * Change points from all schedules are merged, deduplicated and sorted. With no schedules
		 * the result is an empty list, not a defaultValue-based answer.
		 */
		public List<DateComponents> getChanges(DateComponents dateFrom, DateComponents dateTo)
		{
				List<DateComponents> values = new ArrayList<>();
				if (CollectionsEx.isEmpty(this.schedules))
				{
						return values;
				}
				for (Schedule schedule : this.schedules)
				{
						List<DateComponents> v = schedule.getChanges(dateFrom, dateTo);
						values.addAll(v);
				}
				return CollectionsEx.sorted(CollectionsEx.uniques(values));
		}

		public DateComponents getNextTrue(Date date)
		{
				return getNextTrue(DateComponents.createFromDate(date));
		}

		/**
		 * Schedules that are already true at the given moment are skipped, so the result is the
		 * earliest time at which a currently inactive schedule turns on. It stays null when there
		 * are no schedules or every schedule is active.
		 */
		public DateComponents getNextTrue(DateComponents dateComponents)
		{
				DateComponents result = null;
				if (!CollectionsEx.isEmpty(this.schedules))
				{
						for (Schedule schedule : this.schedules)
						{
								DateComponents r = schedule.getNextTrue(dateComponents);
								if (!schedule.contains(dateComponents))
								{
										result = DateComponents.min(result, r);
								}
						}
				}
				return result;
		}

		public DateComponents getNextFalse(Date date)
		{
				return getNextFalse(DateComponents.createFromDate(date));
		}

		/**
		 * Mirror of getNextTrue: only schedules active at the given moment contribute, and the
		 * earliest moment one of them turns off wins.
		 */
		public DateComponents getNextFalse(DateComponents dateComponents)
		{
				DateComponents result = null;
				if (!CollectionsEx.isEmpty(this.schedules))
				{
						for (Schedule schedule : this.schedules)
						{
								DateComponents r = schedule.getNextFalse(dateComponents);
								if (schedule.contains(dateComponents))
								{
										result = DateComponents.min(result, r);
								}
						}
				}
				return result;
		}

		public static boolean isEmpty(PLSchedules schedules)
		{
				return schedules == null || schedules.isEmpty();
		}

		/**
		 * One schedule entry whose limits are all optional. A null or zero field means that limit
		 * is not applied.
		 */
		public static class Schedule
		{
				public boolean disabled;
				/* Интервал включения/выключения */
				public int interval;
				/* Дни недели */
				public EnumSet<WeekDayConstants> weekdays = null;
				/* Дата и время окончания */
				public DateComponents dateTo = null;
				/* Дата и время начала */
				public DateComponents dateFrom = null;
				/* Время начала и окончания (игнорируем дату) */
				public TimeComponents timeFrom = null;
				public TimeComponents timeTo = null;
				/* По SystemClock.elapsedRealtime() */
				public int elapsedTimeFrom = 0;
				public int elapsedTimeTo = 0;

				public Schedule(JSONObjectEx json)
				{
						onDataJSON(json);
				}

				public void onDataJSON(JSONObjectEx json)
				{
						Log.d(TAG, "d");
						try
						{
								// A JSONException at any key stops parsing here and leaves the
								// later fields at their defaults.
								this.disabled = json.getBoolean("disabled");
								this.elapsedTimeFrom = json.getInt("elapsedTimeFrom");
								this.elapsedTimeTo = json.getInt("elapsedTimeTo");
								this.dateFrom = DateComponents.createFromString(json.getString("dateFrom"));
								this.dateTo = DateComponents.createFromString(json.getString("dateTo"));
								// The end is moved one minute later so that an end given to the
								// minute is inclusive. contains rejects times at or after dateTo,
								// so an end of 18:00 stored as 18:01 still admits 18:00:30.
								if (this.dateTo != null)
								{
										this.dateTo.addDuration("PT1M");
								}
								this.timeFrom = TimeComponents.createFromString(json.getString("timeFrom"));
								this.timeTo = TimeComponents.createFromString(json.getString("timeTo"));
								// Same one-minute widening as dateTo, so the daily window includes
								// its final minute.
								if (this.timeTo != null)
								{
										this.timeTo.addDuration("PT1M");
								}
								if (json.has("interval"))
								{
										String str = json.getString("interval");
										this.interval = DateUtils.tryParseInterval(str);
								}
								JSONArray jsonArray = json.getJSONArray("weekdays");
								// At least eight entries are needed, and index 0 is never read.
								// When entries 1 to 7 are all equal, weekdays stays null and no
								// weekday filter applies, even if all seven are false.
								if (jsonArray != null && jsonArray.length() >= 8)
								{
									/* Если все дни одинаковы, то не фильтруем */
										if (jsonArray.getBoolean(1) != jsonArray.getBoolean(2) || jsonArray.getBoolean(2) != jsonArray.getBoolean(3) || jsonArray.getBoolean(3) != jsonArray.getBoolean(4) || jsonArray.getBoolean(4) != jsonArray.getBoolean(5) || jsonArray.getBoolean(5) != jsonArray.getBoolean(6) || jsonArray.getBoolean(6) != jsonArray.getBoolean(7))
										{
												/* Сдвиг индексов: последний элемент массива становится первым днём */
												boolean[] values = new boolean[8];
												// Entries [_, a, b, c, d, e, f, g] become values
												// [false, g, a, b, c, d, e, f], moving entry 7 into
												// slot 1.
												values[2] = jsonArray.getBoolean(1);
												values[3] = jsonArray.getBoolean(2);
												values[4] = jsonArray.getBoolean(3);
												values[5] = jsonArray.getBoolean(4);
												values[6] = jsonArray.getBoolean(5);
												values[7] = jsonArray.getBoolean(6);
												values[1] = jsonArray.getBoolean(7);
												this.weekdays = WeekDayConstants.create(values);
										}
								}
						} catch (
								JSONException ex)
						{
								ex.printStackTrace();
						}
				}

				/**
				 * The NTP time is converted to a Date and checked with the same rules.
				 */
				public boolean contains(NTPDate ntpDate)
				{
						return contains(ntpDate.toDate());
				}

				/**
				 * Checks are applied in order: date range (start inclusive, end exclusive),
				 * elapsed-realtime window, daily time window, weekday, then interval parity.
				 */
				public boolean contains(Date date)
				{
						if (this.disabled)
						{
								return false;
						}

						DateComponents dateComponents = DateComponents.createFromDate(date);

						if (this.dateFrom != null && dateComponents.isBefore(this.dateFrom))
						{
								return false;
						}

						if (this.dateTo != null && dateComponents.isAfterOrEqual(this.dateTo))
						{
								return false;
						}

						// Both bounds are compared with SystemClock.elapsedRealtime(), and 0
						// switches a bound off.
						if (this.elapsedTimeFrom != 0)
						{
								if (SystemClock.elapsedRealtime() < this.elapsedTimeFrom)
								{
										return false;
								}
						}

						if (this.elapsedTimeTo != 0)
						{
								if (SystemClock.elapsedRealtime() > this.elapsedTimeTo)
								{
										return false;
								}
						}

						// The time of day is taken from the same components. timeFrom is inclusive
						// and timeTo exclusive.
						TimeComponents timeComponents = TimeComponents.createFromDateComponents(dateComponents);

						if (this.timeFrom != null && timeComponents.isBefore(this.timeFrom))
						{
								return false;
						}

						if (this.timeTo != null && timeComponents.isAfterOrEqual(this.timeTo))
						{
								return false;
						}

						if (this.weekdays != null)
						{
								WeekDayConstants weekDay = WeekDayConstants.create(date);
								if (!this.weekdays.contains(weekDay))
								{
										return false;
								}
						}

						if (this.interval != 0)
						{
                /* Чередование включения/выключения по интервалу */
								int delta = this.interval;
								if (this.timeFrom != null)
								{

										delta = TimeComponents.createFromDate(date).toMilliseconds() - this.timeFrom.toMilliseconds();
								}
								else if (this.dateFrom != null)
								{
										delta = (int) (((date.getTime() - this.dateFrom.toDate().getTime()) / this.interval) % 2) * this.interval;
								}
								if ((delta / this.interval) % 2 != 1)
								{
										return false;
								}
						}
						return true;
				}

				/**
				 * For a range, only the enabled flag and the end date matter. The result is true
				 * unless the schedule ends before the range starts.
				 */
				public boolean contains(DateRange dateRange)
				{
						if (this.disabled)
						{
								return false;
						}
						return this.dateTo == null || dateRange.startDate == null || !this.dateTo.isBefore(dateRange.startDate);
				}

				public boolean contains(DateComponentsRange dateRange)
				{
						if (this.disabled)
						{
								return false;
						}
						return this.dateTo == null || dateRange.startDate == null || !this.dateTo.isBefore(dateRange.startDate);
				}

				public boolean contains(DateComponents dateComponents)
				{
						return contains(dateComponents.toDate());
				}

				/**
				 * Returns a copy of the given moment when the schedule is already false there.
				 * Otherwise it jumps to the daily end on the same day and, if still inside, moves
				 * a day at a time for up to seven days. For example, Monday 10:00 in a 09:00–18:00
				 * window becomes Monday 18:01:00.
				 */
				public DateComponents getNextFalse(DateComponents dateComponents)
				{
						DateComponents result = new DateComponents(dateComponents);
						if (!contains(result))
						{
								return result;
						}
						if (this.disabled)
						{
								return null;
						}
						// Seconds and milliseconds are cleared so the candidate lands exactly on
						// the end minute.
						result.second = 0;
						result.millisecond = 0;
						result.cloneFrom(this.timeTo);
						for (int day = 0; day < 7; day++)
						{
								if (contains(result))
								{
										result.addDuration("P1D");
								}
								else
								{
										// A candidate past dateTo is pulled back to dateTo, where
										// the schedule stops.
										if (this.dateTo != null && result.isAfter(this.dateTo))
										{
												result.cloneFrom(this.dateTo);
										}
										return result;
								}
						}
						// If a whole week stays inside, the fallback is dateTo when it is still
						// ahead, otherwise null.
						if (this.dateTo != null && result.isBefore(this.dateTo))
						{
								result.cloneFrom(this.dateTo);
								return result;
						}
						return null;
				}

				public DateComponents getNextValue(boolean value, DateComponents dateComponents)
				{
						if (value)
						{
								return getNextTrue(dateComponents);
						}
						return getNextFalse(dateComponents);
				}

				/**
				 * Example: a Monday-to-Friday 09:00–18:00 schedule queried on Saturday at 20:00.
				 * The candidate becomes Saturday 09:00, which is before the query, so it moves to
				 * Sunday 09:00, which fails the weekday check. Monday 09:00 is then returned.
				 */
				public DateComponents getNextTrue(DateComponents dateComponents)
				{
						if (this.disabled)
						{
								return null;
						}
						// The argument object itself is returned here, not a copy, so a caller
						// that changes it changes the input too.
						if (contains(dateComponents))
						{
								return dateComponents;
						}
            /* Расписание уже закончилось */
						if (this.dateTo != null && dateComponents.isAfter(this.dateTo))
						{
								return null;
						}
						DateComponents result = new DateComponents(dateComponents);
						// A query before dateFrom starts the search from dateFrom instead.
						if (this.dateFrom != null && result.isBefore(this.dateFrom))
						{
								/* Дата начала ещё не достигнута */
								result = new DateComponents(this.dateFrom);
						}
						result.cloneFrom(this.timeFrom);
						if (result.isBefore(dateComponents))
						{
								/* Выбираем только будущее, ибо текущее не подходит */
								result.addDuration("P1D");
						}
						// Gives up with null when none of the next seven days at timeFrom is
						// inside the schedule.
						for (int day = 0; day < 7; day++)
						{
								if (contains(result))
								{
										return result;
								}
								result.addDuration("P1D");
						}
						return null;
				}

				/**
				 * Starting from the value at dateFrom, this asks alternately for the next true and
				 * the next false moment and records each one. The bound is tested before adding,
				 * so the last recorded moment may fall at or after dateTo. The loop stops early
				 * when no further change exists.
				 */
				public List<DateComponents> getChanges(DateComponents dateFrom, DateComponents dateTo)
				{
						List<DateComponents> values = new ArrayList<>();
						boolean value = contains(dateFrom);
						DateComponents dateComponents = new DateComponents(dateFrom);
						while (dateComponents.isBefore(dateTo))
						{
								value = !value;
								dateComponents = getNextValue(value, dateComponents);
								if (dateComponents == null)
								{
										break;
								}
								values.add(dateComponents);
						}
						return values;
				}
		}
}

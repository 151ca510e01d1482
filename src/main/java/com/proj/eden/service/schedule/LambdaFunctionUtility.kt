/*
 * Converts device schedules entered in local time, for the zone saved in SharedPrefs, into GMT
 * cron expressions and sends them to named AWS Lambda functions that create or delete schedule
 * rules. Each public create or delete method fills EventInputType objects, converts times with
 * OtherToGMTTimeConverter, dates with datechecker and weekdays with dayschecker, then formats cron
 * strings and builds a JSON payload by hand. Every payload carries a one-shot cron set two minutes
 * after the call. The dated create methods add another one-shot cron two minutes after the time on
 * the single or second date, or after the end time for the double ones. getInvokeResult sends the
 * payload; the reply is decoded with Gson and published on RxBus as ScheduleEventSubscribe after a
 * create or ScheduleDeleteSubs after a delete.
 */
package com.proj.eden.service.schedule

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.regions.Regions
import com.amazonaws.services.lambda.AWSLambdaClient
import com.amazonaws.services.lambda.model.InvokeRequest
import com.amazonaws.services.lambda.model.InvokeResult
import com.google.gson.Gson
import com.proj.eden.AwsManager
import com.proj.eden.RxBus
import com.proj.eden.helper.SharedPrefs
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.security.InvalidParameterException
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Every public method takes the credentials provider as a parameter rather than reading the
 * property below. Each one performs exactly one blocking Lambda invoke, so call them off the main
 * thread.
 */
class LambdaFunctionUtility(private val context: Context){

    val sharedPref = SharedPrefs(context)
    /**
     * Read once at construction, so a zone changed in SharedPrefs later is not seen by this
     * instance. It is passed to TimeZone.getTimeZone, which falls back to GMT for an id it does
     * not recognise; in that case times are sent without any shift.
     */
    val location = sharedPref.location

    /**
     * Set by each create method to deviceID+pinID plus the start state. The delete methods leave
     * it unchanged.
     */
    var rulename = ""

    /**
     * Custom getter: every read builds a new provider for the schedule identity pool in us-west-2,
     * so keep one reference instead of reading this repeatedly.
     */
    val cognitoCachingCredentialsProvider: CognitoCachingCredentialsProvider
        get() = CognitoCachingCredentialsProvider(context, AwsManager.SCHEDULE_POOL_ID, Regions.US_WEST_2)

    /**
     * Creates a weekly rule that fires at hour:mins local time on the given weekdays. Day names
     * must be lowercase full names such as monday, because previousdays and nextdays drop names
     * they don't match when the GMT time falls on another day. For example, 03:00 on monday in a
     * +05:30 zone becomes cron(30 21 ? * SUNDAY *). The cron building and date parsing run before
     * the try block, so their exceptions reach the caller; only the invoke and the reply handling
     * are caught.
     */
    fun createEvent(credentialsProvider: CognitoCachingCredentialsProvider,deviceID:String,pinID:String,state:String,hour:Int,mins:Int,days:ArrayList<String>,once_state:String,home_id :String){
        // The rule name is a plain concatenation, so the same device, pin and state always give
        // the same rule name.
        rulename = deviceID+pinID+state
        val ref = EventInputType()
        ref.ruleName = rulename
        ref.deviceid=deviceID
        ref.pin=pinID
        ref.state=state
        ref.once_state = once_state
        // schedule_name leaves out the state, so rules for different states on the same pin share
        // one schedule name.
        ref.schedule_name=deviceID+pinID
        ref.home_id = home_id
        // dayschecker gets the same local hour and minutes as the converter, so the weekday shift
        // matches the shifted GMT time.
        val gmttime = OtherToGMTTimeConverter(mins,hour)
        val daysgmt = dayschecker(hour,mins,days)
            ref.cronExpression= "cron(${cronGenerator(gmttime.minute,gmttime.hour,daysgmt)})"

        /*date implementation */
         val addedMins = add_mins()
         // add_mins returns yyyy-MM-dd-HH-mm, so splitting on '-' gives five parts in the order
         // year, month, day, hour, minute. The indexes 3 and 4 below rely on that order.
         val split =addedMins.split("-".toRegex()).dropLastWhile{it.isEmpty()}.toTypedArray()
         Log.d("datearrays" ,split.toString())
         // The hour and minute parsed here are read as local time in `location` by datechecker and
         // OtherToGMTTimeConverter, and add_mins formats them in that same zone.
         val autoHour = split[3].toInt()
         val autoMinute = split[4].toInt()
         // The local date is rebuilt from the first three parts, and datechecker moves it to the
         // GMT date. Near midnight, the auto cron can therefore land on the day before or after
         // the local date.
         val date = "${split[0]}-${split[1]}-${split[2]}"
         val hrdate = datechecker(autoHour,autoMinute,date)
         val gmtTime = OtherToGMTTimeConverter(autoMinute,autoHour)
         // A one-shot cron with a fixed year, month and day, firing once about two minutes after
         // this call.
         ref.autoCronExpression = "cron(${cronAutoScheduleone(gmtTime.minute,gmtTime.hour,hrdate)})"



        // The keys and values written here are exactly what the Lambda receives. DateSchedule
        // carries once_state unchanged.
        val inputString = "{\"device_id\": \"${ref.deviceid}\" , \"pin\":\"${ref.pin}\", \"state\":\"${ref.state}\",\"rulename\":\"${ref.ruleName}\",\"description\":\" event  to call lambda function \", \"cron\":\"${ref.cronExpression}\", \"HomeId\":\"${ref.home_id}\", \"ScheduleName\":\"${ref.schedule_name}\", \"DateSchedule\":\"${ref.once_state}\", \"CronOfAutoSchedule\":\"${ref.autoCronExpression}\"}"
        Log.d("inputsingle string-->", inputString)

         try {
               // If the invoke failed, getInvokeResult returns an empty result instead of
               // throwing. If reading its payload or the Gson decoding then throws, the catch
               // below prints the trace and nothing is published.
               val awslambdaresult = getInvokeResult(credentialsProvider, inputString,"LambdaForCreation")
             Log.d("awstestingschedule", awslambdaresult.toString())

             val message = awslambdaresult.payload.array()
             val encoding = Charset.defaultCharset()

             val res = String(message, encoding)

             Log.d("awsresponscr",res)

             val ag = Gson()
             // The reply text is decoded into ScheduleResponse; only its reply and scheduleName
             // are used.
             val  response = ag.fromJson(res, ScheduleResponse::class.java)
               Log.d("responseAWSccr" ,response.toString())

               // Subscribers to ScheduleEventSubscribe on RxBus receive the Lambda's reply and
               // schedule name unchanged.
               RxBus.publish(ScheduleEventSubscribe(response.reply,response.scheduleName))

         } catch (e: Exception) {
             // Errors are only printed. The caller gets no return value or event that tells it
             // creation failed.
             e.printStackTrace()
         }
    }

    /**
     * Creates a one-day rule at hour:mins local time on date, which must be yyyy-MM-dd. Besides
     * the main cron and the auto cron, it adds CronOfDateSchedule, a one-shot cron two minutes
     * after the scheduled time. For example, date D at 23:59 becomes D+1 at 00:01 before
     * conversion to GMT.
     */
    fun createEventToday(
        credentialsProvider: CognitoCachingCredentialsProvider,
        deviceID: String,
        pinID: String,
        state: String,
        hour: Int,
        mins: Int,
        date: String,
        once_state: String,
        home_id: String
    ){
        rulename = deviceID+pinID+state
        val ref = EventInputType()
        ref.ruleName = rulename
        ref.deviceid=deviceID
        ref.pin=pinID
        ref.state=state
        ref.once_state=once_state
        ref.schedule_name=deviceID+pinID
        ref.home_id = home_id
        /* cron expression part */
        val dateForSchedule = datechecker(hour,mins,date)
        val gmttime = OtherToGMTTimeConverter(mins,hour)
        // cronOneDaySchedule reorders yyyy-MM-dd into minute, hour, day, month, ?, year.
        ref.cronExpression= "cron(${cronOneDaySchedule(gmttime.minute,gmttime.hour,dateForSchedule)})"


        /*date implementation */
       val addedMins = add_mins()
        val split =addedMins.split("-".toRegex()).dropLastWhile{it.isEmpty()}.toTypedArray()
        Log.d("datearrays" ,split.toString())
        val autoHour = split[3].toInt()
        val autoMinute = split[4].toInt()
        Log.d("added hour",autoHour.toString())
        Log.d("added hour",autoMinute.toString())
        val dateforAuto = datechecker(autoHour,autoMinute,"${split[0]}-${split[1]}-${split[2]}")
        Log.d("cron auto schedule time","executed--")
        val gmtTime = OtherToGMTTimeConverter(autoMinute,autoHour)
       ref.autoCronExpression= "cron(${cronAutoScheduleone(gmtTime.minute,gmtTime.hour,dateforAuto)})"
        Log.d("cron auto schedule time","ended--")

        // The hour and minute are not zero-padded here. add_mins_for_date parses them and returns
        // padded fields two minutes later, rolling over to the next day when needed.
        val addMinstoDate = add_mins_for_date("${date}-${hour.toString()}-${mins.toString()}")
        val splitted =addMinstoDate.split("-".toRegex()).dropLastWhile{it.isEmpty()}.toTypedArray()
        Log.d("datearrays",splitted.toString())
        // The result has the same five-part layout as add_mins, so indexes 3 and 4 are again the
        // hour and minute.
        val hrss = splitted[3].toInt()
        val minss = splitted[4].toInt()
        val datess = "${splitted[0]}-${splitted[1]}-${splitted[2]}"
       val dateforCondition = datechecker(hrss,minss,datess)
       val gmtConditionTime = OtherToGMTTimeConverter(minss,hrss)
       // The time two minutes after the schedule is converted to GMT the same way as the other
       // crons, date and time separately.
       ref.cronofdateschedule = "cron(${cronAutoScheduleone(gmtConditionTime.minute,gmtConditionTime.hour,dateforCondition)})"



        // Same payload as createEvent, plus CronOfDateSchedule.
        val inputString = "{\"device_id\": \"${ref.deviceid}\" , \"pin\":\"${ref.pin}\", \"state\":\"${ref.state}\",\"rulename\":\"${ref.ruleName}\",\"description\":\" event  to call lambda function \", \"cron\":\"${ref.cronExpression}\", \"HomeId\":\"${ref.home_id}\", \"ScheduleName\":\"${ref.schedule_name}\", \"DateSchedule\":\"${ref.once_state}\", \"CronOfAutoSchedule\":\"${ref.autoCronExpression}\", \"CronOfDateSchedule\":\"${ref.cronofdateschedule}\"}"
        Log.d("inputonedate string-->", inputString)
        try {
                val awslambdaresult = getInvokeResult(credentialsProvider, inputString,"LambdaForCreation")
             Log.d("awstestingschedule", awslambdaresult.toString())

             val message = awslambdaresult.payload.array()
             val encoding = Charset.defaultCharset()

             val res = String(message, encoding)

             Log.d("awsresponscr",res)

             val ag = Gson()
             val  response = ag.fromJson(res, ScheduleResponse::class.java)
               Log.d("responseAWSccr" ,response.toString())

               // As in createEvent, a successful reply becomes a ScheduleEventSubscribe on RxBus.
               RxBus.publish(ScheduleEventSubscribe(response.reply,response.scheduleName))

         } catch (e: Exception) {
             e.printStackTrace()
         }

    }

    /**
     * Creates one rule for the same hour:mins on two local dates, date1 and date2, both
     * yyyy-MM-dd. The CronOfDateSchedule cron, set two minutes after the schedule, is derived from
     * date2 only.
     */
    fun createEventAll(
        credentialsProvider: CognitoCachingCredentialsProvider,
        deviceID: String,
        pinID: String,
        state: String,
        hour: Int,
        mins: Int,
        date1: String,
        date2: String,
        once_state: String,
        home_id: String
    ){
        rulename = deviceID+pinID+state
        val ref = EventInputType()
        ref.ruleName = rulename
        ref.deviceid=deviceID
        ref.pin=pinID
        ref.state=state
        ref.home_id = home_id
        ref.once_state=once_state
        ref.schedule_name=deviceID+pinID
        /* cron expression part */
        val dateFor1Schedule = datechecker(hour,mins,date1)
        val dateFor2Schedule = datechecker(hour,mins,date2)
        val gmttime = OtherToGMTTimeConverter(mins,hour)
        // cronTwoDaySchedule joins the two dates field by field: day D1,D2, month M1,M2, year
        // Y1,Y2.
        ref.cronExpression= "cron(${cronTwoDaySchedule(gmttime.minute,gmttime.hour,dateFor1Schedule,dateFor2Schedule)})"

        val addedMins = add_mins()
        val split =addedMins.split("-".toRegex()).dropLastWhile{it.isEmpty()}.toTypedArray()
        Log.d("datearrays" ,split.toString())
        val autoHour = split[3].toInt()
        val autoMinute = split[4].toInt()
        val dateforAuto = datechecker(autoHour,autoMinute,"${split[0]}-${split[1]}-${split[2]}")
        val gmtTime = OtherToGMTTimeConverter(autoMinute,autoHour)
      ref.autoCronExpression= "cron(${cronAutoScheduleone(gmtTime.minute,gmtTime.hour,dateforAuto)})"

        // Built from date2, so the cron two minutes after the schedule follows the second date,
        // whatever the order of date1 and date2.
        val addMinstoDate = add_mins_for_date("${date2}-${hour.toString()}-${mins.toString()}")
        val splitted =addMinstoDate.split("-".toRegex()).dropLastWhile{it.isEmpty()}.toTypedArray()
        Log.d("datearrays",splitted.toString())
        val hrss = splitted[3].toInt()
        val minss = splitted[4].toInt()
        val datess = "${splitted[0]}-${splitted[1]}-${splitted[2]}"
        val dateforCondition = datechecker(hrss,minss,datess)
        val gmtConditionTime = OtherToGMTTimeConverter(minss,hrss)
        ref.cronofdateschedule = "cron(${cronAutoScheduleone(gmtConditionTime.minute,gmtConditionTime.hour,dateforCondition)})"



        val inputString = "{\"device_id\": \"${ref.deviceid}\" , \"pin\":\"${ref.pin}\", \"state\":\"${ref.state}\",\"rulename\":\"${ref.ruleName}\",\"description\":\" event  to call lambda function \", \"cron\":\"${ref.cronExpression}\", \"HomeId\":\"${ref.home_id}\", \"ScheduleName\":\"${ref.schedule_name}\", \"DateSchedule\":\"${ref.once_state}\", \"CronOfAutoSchedule\":\"${ref.autoCronExpression}\", \"CronOfDateSchedule\":\"${ref.cronofdateschedule}\"}"
        Log.d("inputonedate string-->", inputString)


        try {
               val awslambdaresult = getInvokeResult(credentialsProvider, inputString,"LambdaForCreation")
             Log.d("awstestingschedule", awslambdaresult.toString())

             val message = awslambdaresult.payload.array()
             val encoding = Charset.defaultCharset()

             val res = String(message, encoding)

             Log.d("awsresponscr",res)

             val ag = Gson()
             val  response = ag.fromJson(res, ScheduleResponse::class.java)
               Log.d("responseAWSccr" ,response.toString())

               RxBus.publish(ScheduleEventSubscribe(response.reply,response.scheduleName))

         } catch (e: Exception) {
             e.printStackTrace()
         }

    }

    /**
     * Asks LambdaForDeletion to remove the rule named ruleName. The payload carries no device, pin
     * or cron of that rule, only the identifiers, DateSchedule and a new auto cron two minutes
     * from now.
     */
    fun deleteEvent(credentialsProvider: CognitoCachingCredentialsProvider,ruleName:String,date_schedule:String,home_id:String,schedule_name:String) {
          Log.d("delete_rulename",ruleName)
        val ref = EventInputType()
        ref.home_id=home_id
        ref.ruleName = ruleName
        ref.once_state = date_schedule
        ref.schedule_name = schedule_name

        /*date implementation */
         val addedMins = add_mins()
         // The split gives the same five parts, year to minute, as in the create methods.
         val split =addedMins.toString().split("-".toRegex()).dropLastWhile{it.isEmpty()}.toTypedArray()
         Log.d("datearraydel" ,split.toString())
         val hour = split[3].toInt()
         val minute= split[4].toInt()
         val gmtTime = OtherToGMTTimeConverter(minute,hour)
        // The date is converted with datechecker, so the GMT hour is paired with the GMT date.
        val hrdate = datechecker(hour,minute,"${split[0]}-${split[1]}-${split[2]}")
        ref.autoCronExpression = "cron(${cronAutoScheduleone(gmtTime.minute,gmtTime.hour,hrdate)})"


        // Delete payload keys: rulename, HomeId, ScheduleName, DateSchedule and
        // CronOfAutoSchedule.
        val inputString = "{\"rulename\":\"${ref.ruleName}\", \"HomeId\":\"${ref.home_id}\", \"ScheduleName\":\"${ref.schedule_name}\", \"DateSchedule\":\"${ref.once_state}\", \"CronOfAutoSchedule\":\"${ref.autoCronExpression}\"}"
        Log.d("inputdelete String", inputString)

        try {
            val awslambdaresult = getInvokeResult(credentialsProvider, inputString, "LambdaForDeletion")
            Log.d("awstestingschedule", awslambdaresult.toString())

            val message = awslambdaresult.payload.array()
            val encoding = Charset.defaultCharset()
            val res = String(message, encoding)

            Log.d("awsresponscr", res)

            val ag = Gson()
            val response = ag.fromJson(res, ScheduleResponse::class.java)
            Log.d("responseAWSccr", response.toString())
            // Publishes ScheduleDeleteSubs rather than ScheduleEventSubscribe, so delete replies
            // reach a different subscriber type.
            RxBus.publish(ScheduleDeleteSubs(response.reply, response.scheduleName))
        } catch (e: Exception) {
            e.printStackTrace()
        }
   }

    // Double event create and delete
    fun createDoubleEvent(credentialsProvider: CognitoCachingCredentialsProvider,deviceID:String,pinID:String,start_state:String,start_hour:Int,start_mins:Int,end_state:String,end_hour:Int,end_mins:Int,days:ArrayList<String>,once_state:String,home_id:String){
        // rulename records only the start rule's name.
        rulename = deviceID+pinID+start_state
        val ref = EventInputType()
        ref.ruleName = deviceID+pinID+start_state
        ref.deviceid=deviceID
        ref.pin=pinID
        ref.state=start_state
        ref.once_state=once_state
        ref.schedule_name=deviceID+pinID
        ref.home_id = home_id
        /* cron expression part */
        val daysgmt = dayschecker(start_hour,start_mins,days)
        val gmttime = OtherToGMTTimeConverter(start_mins,start_hour)
        ref.cronExpression = "cron(${cronGenerator(gmttime.minute,gmttime.hour,daysgmt)})"
        /*date implementation */
        val addedMins = add_mins()
        val split =addedMins.split("-".toRegex()).dropLastWhile{it.isEmpty()}.toTypedArray()
        Log.d("datearrayd" ,split.toString())
        val hour = split[3].toInt()
        val minute= split[4].toInt()
        val dateformat = "${split[0]}-${split[1]}-${split[2]}"
        val hrdated = datechecker(hour,minute,dateformat)
        val gmtTime = OtherToGMTTimeConverter(minute,hour)
        ref.autoCronExpression = "cron(${cronAutoScheduleone(gmtTime.minute,gmtTime.hour,hrdated)})"


        // startRef holds the end-state rule and fills the payload's second object.
        val startRef = EventInputType()
        startRef.ruleName = deviceID+pinID+end_state
        startRef.deviceid=deviceID
        startRef.pin=pinID
        startRef.state=end_state
        // dayschecker is called with the end time, so the weekday shift follows the end rule's own
        // GMT time.
        val endInstance = dayschecker(end_hour,end_mins,days)
        val endgmttime = OtherToGMTTimeConverter(end_mins,end_hour)
        startRef.cronExpression= "cron(${cronGenerator(endgmttime.minute,endgmttime.hour,endInstance)})"

        // The two rules are nested as first and second, each with device, pin, state, rule name
        // and cron. HomeId, ScheduleName, DateSchedule and CronOfAutoSchedule sit at the top level
        // and come from ref.
        val inputString = "{\"first\":{\"device_id\":\"${ref.deviceid}\" , \"pin\":\"${ref.pin}\", \"state\":\"${ref.state}\",\"rulename\":\"${ref.ruleName}\",\"description\":\" event  to call lambda start function \", \"cron\":\"${ref.cronExpression}\"} ,\"second\":{\"device_id\":\"${startRef.deviceid}\" , \"pin\":\"${startRef.pin}\", \"state\":\"${startRef.state}\",\"rulename\":\"${startRef.ruleName}\",\"description\":\" event  to call lambda end function \", \"cron\":\"${startRef.cronExpression}\"} , \"HomeId\":\"${ref.home_id}\", \"ScheduleName\":\"${ref.schedule_name}\", \"DateSchedule\":\"${ref.once_state}\", \"CronOfAutoSchedule\":\"${ref.autoCronExpression}\"}"


        Log.d("inputdouble string-->", inputString)


        try {
           // Sent to LambdaForDoubleCreation; the reply is handled the same way as in the single
           // create methods.
           val awslambdaresult = getInvokeResult(credentialsProvider, inputString,"LambdaForDoubleCreation")
             Log.d("awstestingschedule", awslambdaresult.toString())

             val message = awslambdaresult.payload.array()
             val encoding = Charset.defaultCharset()

             val res = String(message, encoding)

             Log.d("awsresponscr",res)

             val ag = Gson()
             val  response = ag.fromJson(res, ScheduleResponse::class.java)
               Log.d("responseAWSccr" ,response.toString())

               RxBus.publish(ScheduleEventSubscribe(response.reply,response.scheduleName))

         } catch (e: Exception) {
             e.printStackTrace()
         }
    }

    /**
     * One-day pair: a start rule and an end rule on date, each cron built from its own converted
     * date and time. A CronOfDateSchedule fires two minutes after the end time on date.
     */
    fun createDoubleEventToday(credentialsProvider: CognitoCachingCredentialsProvider,deviceID:String,pinID:String,start_state:String,start_hour:Int,start_mins:Int,end_state:String,end_hour:Int,end_mins:Int,date:String,once_state:String,home_id:String){
        rulename = deviceID+pinID+start_state
        val ref = EventInputType()
        ref.ruleName = deviceID+pinID+start_state
        ref.deviceid=deviceID
        ref.pin=pinID
        ref.state=start_state
        /* cron expression part */
        val dateForTwoSchedule = datechecker(start_hour,start_mins,date)
        val gmttime = OtherToGMTTimeConverter(start_mins,start_hour)
        ref.cronExpression = "cron(${cronOneDaySchedule(gmttime.minute,gmttime.hour,dateForTwoSchedule)})"
        ref.once_state=once_state
        ref.schedule_name=deviceID+pinID
        ref.home_id = home_id
        /*date implementation */
        val addedMins = add_mins()
        val split =addedMins.split("-".toRegex()).dropLastWhile{it.isEmpty()}.toTypedArray()
        Log.d("datearrayd" ,split.toString())
        val hour = split[3].toInt()
        val minute= split[4].toInt()
        val dateformat = "${split[0]}-${split[1]}-${split[2]}"
        val hrdated = datechecker(hour,minute,dateformat)
        val gmtTime = OtherToGMTTimeConverter(minute,hour)
        ref.autoCronExpression = "cron(${cronAutoScheduleone(gmtTime.minute,gmtTime.hour,hrdated)})"

        val startRef = EventInputType()
        startRef.ruleName = deviceID+pinID+end_state
        startRef.deviceid=deviceID
        startRef.pin=pinID
        startRef.state=end_state
        // Because the end time is used, this GMT date can differ from the start rule's even though
        // both come from the same local date.
        val enddate = datechecker(end_hour,end_mins,date)
        val endgmttime = OtherToGMTTimeConverter(end_mins,end_hour)
        startRef.cronExpression = "cron(${cronOneDaySchedule(endgmttime.minute,endgmttime.hour,enddate)})"

        // Two minutes after the end time. The result rolls over to the next local day when the end
        // is 23:58 or later.
        val addedMinstoDate = add_mins_for_date("${date}-${end_hour.toString()}-${end_mins.toString()}")

        val splitted =addedMinstoDate.split("-".toRegex()).dropLastWhile{it.isEmpty()}.toTypedArray()
        Log.d("datearrays",splitted.toString())
        val hrss = splitted[3].toInt()
        val minss = splitted[4].toInt()
        val datess = "${splitted[0]}-${splitted[1]}-${splitted[2]}"
        val dateforCondition = datechecker(hrss,minss,datess)
        val gmtConditionTime = OtherToGMTTimeConverter(minss,hrss)
        // Stored on startRef, but written to the top-level CronOfDateSchedule key in the payload
        // below.
        startRef.cronofdateschedule = "cron(${cronAutoScheduleone(gmtConditionTime.minute,gmtConditionTime.hour,dateforCondition)})"


        val inputString = "{\"first\":{\"device_id\":\"${ref.deviceid}\" , \"pin\":\"${ref.pin}\", \"state\":\"${ref.state}\",\"rulename\":\"${ref.ruleName}\",\"description\":\" event  to call lambda start function \", \"cron\":\"${ref.cronExpression}\"} ,\"second\":{\"device_id\":\"${startRef.deviceid}\" , \"pin\":\"${startRef.pin}\", \"state\":\"${startRef.state}\",\"rulename\":\"${startRef.ruleName}\",\"description\":\" event  to call lambda end function \", \"cron\":\"${startRef.cronExpression}\"} , \"HomeId\":\"${ref.home_id}\", \"ScheduleName\":\"${ref.schedule_name}\", \"DateSchedule\":\"${ref.once_state}\", \"CronOfAutoSchedule\":\"${ref.autoCronExpression}\", \"CronOfDateSchedule\":\"${startRef.cronofdateschedule}\"}"
        Log.d("inputonethen string-->", inputString)
        try {
               val awslambdaresult = getInvokeResult(credentialsProvider, inputString,"LambdaForDoubleCreation")
             Log.d("awstestingschedule", awslambdaresult.toString())

             val message = awslambdaresult.payload.array()
             val encoding = Charset.defaultCharset()

             val res = String(message, encoding)

             Log.d("awsresponscr",res)

             val ag = Gson()
             val  response = ag.fromJson(res, ScheduleResponse::class.java)
               Log.d("responseAWSccr" ,response.toString())

               RxBus.publish(ScheduleEventSubscribe(response.reply,response.scheduleName))

         } catch (e: Exception) {
             e.printStackTrace()
         }
    }

    /**
     * Pair of rules on two dates. The start rule fires at the start time on date1 and date2, and
     * the end rule fires at the end time on the same two dates. CronOfDateSchedule is set two
     * minutes after the end time on date2.
     */
    fun createDoubleEventAll(credentialsProvider: CognitoCachingCredentialsProvider,deviceID:String,pinID:String,start_state:String,start_hour:Int,start_mins:Int,end_state:String,end_hour:Int,end_mins:Int,date1:String,date2:String,once_state:String,home_id:String){
       rulename = deviceID+pinID+start_state
        val ref = EventInputType()
        ref.ruleName = deviceID+pinID+start_state
        ref.deviceid=deviceID
        ref.pin=pinID
        ref.state=start_state
        /* cron expression part */
        val dateFor1Schedule = datechecker(start_hour,start_mins,date1)
        val dateFor2Schedule = datechecker(start_hour,start_mins,date2)

        val gmttime = OtherToGMTTimeConverter(start_mins,start_hour)
        ref.cronExpression = "cron(${cronTwoDaySchedule(gmttime.minute,gmttime.hour,dateFor1Schedule,dateFor2Schedule)})"
        ref.once_state=once_state
        ref.schedule_name=deviceID+pinID
        ref.home_id = home_id
        /*date implementation */
        val addedMins = add_mins()
        val split =addedMins.split("-".toRegex()).dropLastWhile{it.isEmpty()}.toTypedArray()
        Log.d("datearrayd" ,split.toString())
        val hour = split[3].toInt()
        val minute= split[4].toInt()
        val dateformat = "${split[0]}-${split[1]}-${split[2]}"
        val hrdated = datechecker(hour,minute,dateformat)
        val gmtTime = OtherToGMTTimeConverter(minute,hour)
        ref.autoCronExpression = "cron(${cronAutoScheduleone(gmtTime.minute,gmtTime.hour,hrdated)})"

        val startRef = EventInputType()
        startRef.ruleName = deviceID+pinID+end_state
        startRef.deviceid=deviceID
        startRef.pin=pinID
        startRef.state=end_state
        val endDate1 = datechecker(end_hour,end_mins,date1)
        val endDate2 = datechecker(end_hour,end_mins,date2)
        val endgmttime = OtherToGMTTimeConverter(end_mins,end_hour)
        startRef.cronExpression = "cron(${cronTwoDaySchedule(endgmttime.minute,endgmttime.hour,endDate1,endDate2)})"

        // Built from date2 and the end time, so the cron that fires after the schedule follows the
        // second date's end.
        val addedmin = add_mins_for_date("${date2}-${end_hour.toString()}-${end_mins.toString()}")

        val splited = addedmin.split("-".toRegex()).dropLastWhile{it.isEmpty()}.toTypedArray()
        Log.d("datearrays",splited.toString())
        val hrsend = splited[3].toInt()
        val minsend = splited[4].toInt()
        val datesend = "${splited[0]}-${splited[1]}-${splited[2]}"
        val dateforcon = datechecker(hrsend,minsend,datesend)
        val gmtcontime = OtherToGMTTimeConverter(minsend,hrsend)
        startRef.cronofdateschedule = "cron(${cronAutoScheduleone(gmtcontime.minute,gmtcontime.hour,dateforcon) })"


        val inputString = "{\"first\":{\"device_id\":\"${ref.deviceid}\" , \"pin\":\"${ref.pin}\", \"state\":\"${ref.state}\",\"rulename\":\"${ref.ruleName}\",\"description\":\" event  to call lambda start function \", \"cron\":\"${ref.cronExpression}\"} ,\"second\":{\"device_id\":\"${startRef.deviceid}\" , \"pin\":\"${startRef.pin}\", \"state\":\"${startRef.state}\",\"rulename\":\"${startRef.ruleName}\",\"description\":\" event  to call lambda end function \", \"cron\":\"${startRef.cronExpression}\"} , \"HomeId\":\"${ref.home_id}\", \"ScheduleName\":\"${ref.schedule_name}\", \"DateSchedule\":\"${ref.once_state}\", \"CronOfAutoSchedule\":\"${ref.autoCronExpression}\", \"CronOfDateSchedule\":\"${startRef.cronofdateschedule}\"}"
        Log.d("inputtwothen string-->", inputString)


        // call lambda function here
        try {
               val awslambdaresult = getInvokeResult(credentialsProvider, inputString,"LambdaForDoubleCreation")
             Log.d("awstestingschedule", awslambdaresult.toString())

             val message = awslambdaresult.payload.array()
             val encoding = Charset.defaultCharset()

             val res = String(message, encoding)

             Log.d("awsresponscr",res)

             val ag = Gson()
             val  response = ag.fromJson(res, ScheduleResponse::class.java)
               Log.d("responseAWSccr" ,response.toString())

               RxBus.publish(ScheduleEventSubscribe(response.reply,response.scheduleName))

         } catch (e: Exception) {
             e.printStackTrace()
         }
    }

    /**
     * Removes both rules of a pair in one LambdaForDoubleDeletion call, naming them first and
     * second. The rule names come from the caller, for example the deviceID+pinID+state names
     * built by the double create methods.
     */
    fun deleteDoubleEvent(credentialsProvider: CognitoCachingCredentialsProvider,startruleName:String,endruleName:String,date_schedule:String,home_id:String,schedule_name:String){
        val ref = EventInputType()
        ref.home_id=home_id
        ref.once_state = date_schedule
        ref.schedule_name = schedule_name

        /*date implementation */
        val addedMins = add_mins()
        val split =addedMins.toString().split("-".toRegex()).dropLastWhile{it.isEmpty()}.toTypedArray()
        Log.d("datearraydel" ,split.toString())
        val hour = split[3].toInt()
        val minute= split[4].toInt()
        val gmtTime = OtherToGMTTimeConverter(minute,hour)
        val hrdate = datechecker(hour,minute,"${split[0]}-${split[1]}-${split[2]}")
        ref.autoCronExpression = "cron(${cronAutoScheduleone(gmtTime.minute,gmtTime.hour,hrdate)})"


        // Only rule names go in the nested objects; the top-level keys match those of deleteEvent.
        val inputString = "{\"first\":{\"rulename\":\"${startruleName}\"} ,\"second\":{\"rulename\":\"${endruleName}\"} , \"HomeId\":\"${ref.home_id}\", \"ScheduleName\":\"${ref.schedule_name}\", \"DateSchedule\":\"${ref.once_state}\", \"CronOfAutoSchedule\":\"${ref.autoCronExpression}\" }"
        Log.d("inputdoubledel string", inputString)

        try {
            val awslambdaresult = getInvokeResult(credentialsProvider, inputString,"LambdaForDoubleDeletion")
             Log.d("awstestingschedule", awslambdaresult.toString())

             val message = awslambdaresult.payload.array()
             val encoding = Charset.defaultCharset()

             val res = String(message, encoding)

             Log.d("awsresponscr",res)

             val ag = Gson()
             val  response = ag.fromJson(res, ScheduleResponse::class.java)
               Log.d("responseAWSccr" ,response.toString())

               // As in deleteEvent, the reply is published as ScheduleDeleteSubs.
               RxBus.publish(ScheduleDeleteSubs(response.reply,response.scheduleName))

         } catch (e: Exception) {
             e.printStackTrace()
         }
    }


    
    /**
     * Sends input to the named Lambda function and blocks until it returns. A new client is built
     * on each call with the given credentials and pointed at the us-west-2 Lambda endpoint. Any
     * exception, including no network, is printed, and an empty InvokeResult is returned instead
     * of throwing, so callers only see the failure when they read its payload.
     */
    private fun getInvokeResult(credentialsProvider: CognitoCachingCredentialsProvider,input:String,functionName:String):InvokeResult {
        val awsLambda = AWSLambdaClient(credentialsProvider)
        var invokeResult :InvokeResult
        val request = InvokeRequest()
        try {

            request.functionName = functionName
            // If UTF-8 encoding fails, stringToByteBuffer returns null and that null becomes the
            // request payload.
            request.payload = stringToByteBuffer(input)
            awsLambda.setEndpoint("lambda.us-west-2.amazonaws.com")
            invokeResult = awsLambda.invoke(request)

        } catch (e: Exception) {
            Log.d("Check interconnection", "error")
            invokeResult = InvokeResult()
            e.printStackTrace()

        }
        return invokeResult
    }

    /**
     * Encodes msg as UTF-8 bytes. A malformed string, such as one with an unpaired surrogate,
     * makes the encoder throw; that exception is printed and turned into a null result.
     */
    private fun stringToByteBuffer(msg: String): ByteBuffer? {
        val encoder = Charset.forName("UTF-8").newEncoder()
        try {

            return  encoder.encode(CharBuffer.wrap(msg))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    private fun nextUniqueId():String{
        val random = SecureRandom()
        val bigInt = BigInteger(130,random)
        return bigInt.toString(32)
    }

    /**
     * Builds a weekly cron body in six fields: minute, hour, ? for day of month, * for month, the
     * comma-joined upper-case weekdays, and * for year. For example, 30, 21 and [monday, friday]
     * give 30 21 ? * MONDAY,FRIDAY *.
     */
    private fun cronGenerator(min:Int,hr:Int,days:ArrayList<String>):String{
        var expression = "$min $hr ? * "
        // The minute must be 0-59, the hour 0-23 and the list at most seven entries, otherwise
        // InvalidParameterException is thrown. Duplicates and the day names themselves are not
        // checked.
        if(min>59||min<0||hr>23||hr<0||days.size>7){
            throw InvalidParameterException()
        }
        for ( day in days){
          expression+=day.uppercase()+","
        }
        // Drops the trailing comma. With an empty list it drops the space after * instead, giving
        // 30 21 ? * *.
        expression=expression.substring(0,(expression.length-1))
       expression+=" *"
        return expression
    }

    /**
     * day must be yyyy-MM-dd. The parts are placed as minute, hour, day, month, ? for weekday,
     * year. A string with fewer than three parts throws ArrayIndexOutOfBoundsException.
     */
    private fun cronOneDaySchedule(min:Int,hr:Int,day:String):String{
        val split =day.split("-".toRegex()).dropLastWhile{it.isEmpty()}.toTypedArray()
       return "$min $hr ${split[2]} ${split[1]} ? ${split[0]}"
    }

    private fun cronAutoSchedule(min:Int,hr:Int,yr:String,month:String,day:String):String{
        return "$min $hr $day $month ? $yr"
    }

    /**
     * Same layout as cronOneDaySchedule. The auto and CronOfDateSchedule crons are all built here.
     */
    private fun cronAutoScheduleone(min:Int,hr:Int,day:String):String{
        val split =day.split("-".toRegex()).dropLastWhile{it.isEmpty()}.toTypedArray()
        return "$min $hr ${split[2]} ${split[1]} ? ${split[0]}"
    }

    /**
     * Merges two yyyy-MM-dd dates into one cron by listing both values, first date first, in the
     * day, month and year fields.
     */
    private fun cronTwoDaySchedule(min:Int,hr:Int,day1:String,day2:String):String{
        val split1 =day1.split("-".toRegex()).dropLastWhile{it.isEmpty()}.toTypedArray()
        val split2 =day2.split("-".toRegex()).dropLastWhile{it.isEmpty()}.toTypedArray()
        return "$min $hr ${split1[2]},${split2[2]} ${split1[1]},${split2[1]} ? ${split1[0]},${split2[0]}"
    }

    /**
     * Converts a local hour and minute in the zone named by `location` to GMT hour and minute,
     * with the offset in force today. For example, 03:00 in a +05:30 zone gives hour 21 and
     * minute 30.
     */
    private  fun OtherToGMTTimeConverter(minute:Int,hour:Int):GMTTime{
        val dateformat = SimpleDateFormat("yyyy-MM-dd").format(Date())

        // Hours and minutes are not zero-padded, as in 3:5:00; the parser below still reads them,
        // since each number is followed by a separator.
        var timeSet = "$hour:$minute:00"
         timeSet = dateformat +" "+timeSet

           

         val simpleDateFormat1start = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
         Log.d("location to schedule ",location)
         // Parsing with the location zone fixes the instant that this local wall-clock time stands
         // for.
         simpleDateFormat1start.timeZone = TimeZone.getTimeZone(location)
         val juStartDate = simpleDateFormat1start.parse(timeSet)
         val juStartDateformat = simpleDateFormat1start.format(juStartDate)
         Log.d("date in kolkata",juStartDateformat)

         // Convert the local date to GMT
         val simpleDateFormat2start = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
         // Formatting that instant in GMT gives the GMT wall-clock digits as text.
         simpleDateFormat2start.timeZone = TimeZone.getTimeZone("GMT")
         val gmtStartDate = simpleDateFormat2start.format(juStartDate)
         Log.d("date in gmt ",gmtStartDate.toString())


         // Start Date
         val simpleDateFormat3start = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
         // This parser and the HH:mm formatter below both use the device default zone, so their
         // effects cancel and the GMT digits come back unchanged.
         val gmtstartGMTDate = simpleDateFormat3start.parse(gmtStartDate)
         Log.d("new date in gmt ",gmtstartGMTDate.toString())


        // Format hour and minute of the GMT time
        val timeSimpleDateFormat = SimpleDateFormat("HH:mm")
        val timedateobj= timeSimpleDateFormat.format(gmtstartGMTDate)
        Log.d("time variable in gmt",timedateobj.toString())


        // split "10:43" into tokens "10","43"
        val time = timedateobj.split(":".toRegex())
        Log.d("time in GMT :", "${time[0]} ${time[1]}")

        // The hour is 0-23 and the minute 0-59, which are the ranges cronGenerator accepts.
        val gmtTime = GMTTime()
        gmtTime.hour = time[0].toInt()
        gmtTime.minute = time[1].toInt()
        return gmtTime
    }

    /**
     * Maps each lowercase full weekday name to the day before and keeps the list order. Names that
     * don't match exactly, such as Monday, are dropped, and a null list throws at the !! check.
     */
    private fun previousdays(days:ArrayList<String>?): ArrayList<String> {
        val newDays = ArrayList<String>()
        for (element in days!!) {
            if (element.contentEquals("monday")) {
                newDays.add("sunday")
            } else if (element.contentEquals("tuesday")) {
                newDays.add("monday")
            } else if (element.contentEquals("wednesday")) {
                newDays.add("tuesday")
            } else if (element.contentEquals("thursday")) {
                newDays.add("wednesday")
            } else if (element.contentEquals("friday")) {
                newDays.add("thursday")
            } else if (element.contentEquals("saturday")) {
                newDays.add("friday")
            } else if (element.contentEquals("sunday")) {
                newDays.add("saturday")
            }
        }
        return newDays
    }

    /**
     * Mirror of previousdays: each weekday maps to the day after, with sunday becoming monday.
     * Matching is the same exact lowercase match, and other names are dropped the same way.
     */
    private fun nextdays(days:ArrayList<String>?): ArrayList<String> {
        val newDays = ArrayList<String>()
        for (element in days!!) {
            if (element.contentEquals("monday")) {
                newDays.add("tuesday")
            } else if (element.contentEquals("tuesday")) {
                newDays.add("wednesday")
            } else if (element.contentEquals("wednesday")) {
                newDays.add("thursday")
            } else if (element.contentEquals("thursday")) {
                newDays.add("friday")
            } else if (element.contentEquals("friday")) {
                newDays.add("saturday")
            } else if (element.contentEquals("saturday")) {
                newDays.add("sunday")
            } else if (element.contentEquals("sunday")) {
                newDays.add("monday")
            }
        }
        return newDays
    }

    /**
     * Returns the GMT calendar date, as yyyy-MM-dd, of schedule_date at hour:min local time in
     * location. It uses the same parse and format round trip as OtherToGMTTimeConverter, but on
     * the given date, so the offset in force on that date applies. For example, 03:00 in a +05:30
     * zone gives the previous day's date.
     */
    private fun datechecker(hour:Int,min:Int,schedule_date:String):String {
       Log.d("date checker","executed..")
        /* date schedule cron expression */
        Log.d("date in input",schedule_date)
        Log.d("time input","$hour:$min")

        var timeSet = "$hour:$min:00"
        timeSet = schedule_date + " " + timeSet

        @SuppressLint("SimpleDateFormat") val simpleDateFormat1start = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
         Log.d("location to schedule ",location)
         simpleDateFormat1start.timeZone = TimeZone.getTimeZone(location)
         // A schedule_date not in yyyy-MM-dd form makes parse throw ParseException, which none of
         // the create methods catch.
         val juStartDate = simpleDateFormat1start.parse(timeSet)
         val juStartDateformat = simpleDateFormat1start.format(juStartDate)
         Log.d("date in japan",juStartDateformat)

        // Convert the local date to GMT
        val simpleDateFormat2start = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        simpleDateFormat2start.timeZone = TimeZone.getTimeZone("GMT")
        val gmtStartDate = simpleDateFormat2start.format(juStartDate)
        Log.d("gmt date in japan",gmtStartDate.toString())

        // Start Date
        val simpleDateFormat3start = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        // Parsed in the default zone and formatted below in the same default zone, so the GMT date
        // text comes through unchanged.
        val gmtDATE = simpleDateFormat3start.parse(gmtStartDate)
        Log.d("new date in japan", gmtDATE!!.toString())

        // Format the GMT date without time
        val timeSimpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
        val timedateobj= timeSimpleDateFormat.format(gmtDATE)
        Log.d("time :", timedateobj.toString())

         Log.d("date checker","endingg..")
        return timedateobj.toString()
    }

    /**
     * Shifts weekday names by one when converting the local time to GMT crosses midnight, with the
     * offset in force today, as OtherToGMTTimeConverter.
     */
    private fun dayschecker(hour:Int,min:Int,days:ArrayList<String>):ArrayList<String> {

        // Today's date in the default zone, compared below as text. yyyy-MM-dd strings sort in the
        // same order as the dates they name.
        val dateformat = SimpleDateFormat("yyyy-MM-dd").format(Date())
       var timeSet = "$hour:$min:00"
        timeSet = dateformat + " " + timeSet



         val simpleDateFormat1start = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
         Log.d("location to schedule ",location)
         simpleDateFormat1start.timeZone = TimeZone.getTimeZone(location)
         val juStartDate = simpleDateFormat1start.parse(timeSet)
         val simpleDateFormat2start = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
         simpleDateFormat2start.timeZone = TimeZone.getTimeZone("GMT")
         val gmtStartDate = simpleDateFormat2start.format(juStartDate)
         val simpleDateFormat3start = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val startgmtstartGMTDate = simpleDateFormat3start.parse(gmtStartDate)
        Log.d("new date in days",startgmtstartGMTDate.toString())
        val timeSimpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
        val timedateobj= timeSimpleDateFormat.format(startgmtstartGMTDate)
        // positive when the GMT time falls on the previous day, negative on the next day
        val dateconvrt = dateformat.compareTo(timedateobj)
        // When the dates are equal, the same list is returned untouched, with names in any case;
        // names are matched only when a shift is needed.
        return if(dateconvrt > 0) {
                previousdays(days)
            }else if(dateconvrt < 0){
                nextdays(days)
            }else{
                days
            }

    }

    // current time plus two minutes
    private fun add_mins(): String {

        // Uses the zone named by `location` and the default locale; the result is two minutes
        // after now in yyyy-MM-dd-HH-mm form.
        val instance = Calendar.getInstance()
        // Calendar only supplies the current time in milliseconds here; 2 * 60 * 1000 adds 120000
        // ms.
        val date = instance.timeInMillis
        val after = Date(date+ 2 * 60 * 1000)
        @SuppressLint("SimpleDateFormat") val dateFormat = SimpleDateFormat("yyyy-MM-dd-HH-mm", Locale.getDefault())
        dateFormat.timeZone = TimeZone.getTimeZone(location)
        return dateFormat.format(after)

    }

    /**
     * Takes yyyy-MM-dd-H-m text, which may lack zero padding, and returns the time two minutes
     * later as zero-padded yyyy-MM-dd-HH-mm. Parse and format both use the device default zone, so
     * this is plain wall-clock arithmetic: 23:59 becomes 00:01 on the next day, with month and
     * year rolling over too. Malformed input throws ParseException to the caller.
     */
    private fun add_mins_for_date(date:String):String{

        val dateFormat = SimpleDateFormat("yyyy-MM-dd-HH-mm", Locale.getDefault())
        val dated = dateFormat.parse(date)

        val instance = Calendar.getInstance()
        instance.time = dated
        val milliseconds = instance.timeInMillis
        val after = Date(milliseconds+ 2 * 60 * 1000)
        return dateFormat.format(after)
    }

}

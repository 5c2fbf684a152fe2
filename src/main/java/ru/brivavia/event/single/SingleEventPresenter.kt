/*
 * Turns a JSON event string into an Event on start, sorts its users by attend code into a sure
 * list and a maybe list, and pushes the counts, event info and the user's own status to the View.
 * start must run before openParticipantsActivity or clickedOnAttendance, since both read the
 * lateinit event or the lists it fills. An attendance click maps the int code to a status string,
 * sends it through ChangeEventAttendanceStatus, and updates the button or shows the error on the
 * main thread.
 */
package ru.brivavia.event.single

import com.google.gson.Gson

import io.reactivex.android.schedulers.AndroidSchedulers

import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.event.participants.ParticipantsType
import ru.brivavia.events.ChangeEventAttendanceStatus
import ru.brivavia.events.Event
import ru.brivavia.group.modify.addparticipant.UserViewModel

import timber.log.Timber

class SingleEventPresenter(private val view: View,
                           private val serializedEvent: String,
                           val ChangeEventStatus: ChangeEventAttendanceStatus) : SubscriptionsPresenter() {

    /**
     * Set only by deserializeEvent, so reading it before start throws
     * UninitializedPropertyAccessException.
     */
    lateinit var event: Event
    /**
     * Filled by start from users with attend 0, appending without clearing, so a second start
     * would duplicate every entry.
     */
    var participantsList: ArrayList<UserViewModel> = arrayListOf()
    var potentialParticipantsList: ArrayList<UserViewModel> = arrayListOf()

    companion object{
        val ATTENDING = "Attending"
        val MAYBE = "MaybeAttending"
        val NOT_ATTENDING = "NotAttending"

        // Int codes shared by the users' attend field, the View's setupButton and
        // clickedOnAttendance.
        const val DEFINITELY_GOING = 0
        const val NOT_SURE = 1
        const val NOT_GOING = 2
    }

    interface View {
        fun setInfo(place: String, date: String?, title: String)
        fun showPotentialCount(count: Int)
        fun showSureCount(count: Int)
        fun openParticipantsActivity(list: ArrayList<UserViewModel>, type: ParticipantsType)
        fun showMain()
        fun showError(message: String?)
        fun setupButton(status: Int)
    }

    private fun deserializeEvent(){
        event = Gson().fromJson(serializedEvent, Event::class.java)
    }
    override fun start(){
        deserializeEvent()
        // Users with attend NOT_GOING or any other value match no branch and land in neither list.
        event.eventUsers.forEach {
            Timber.i("Checking one of the users: $it")
            // 0 - going for sure, 1 - maybe going
            when(it.attend){
                DEFINITELY_GOING -> participantsList.add(UserViewModel(it.userId, it.fullName, it.avatar))
                NOT_SURE -> potentialParticipantsList.add(UserViewModel(it.userId, it.fullName, it.avatar))
            }
        }

        view.showPotentialCount(potentialParticipantsList.size)
        view.showSureCount(participantsList.size)
        view.setInfo(event.place, event.completedDate, event.title)
        // The button shows the current user's own status from event.attend, not anything taken
        // from the user lists.
        view.setupButton(event.attend)
        view.showMain()
    }

    fun openParticipantsActivity(type: ParticipantsType){
        when(type){
            ParticipantsType.SURE -> view.openParticipantsActivity(participantsList, ParticipantsType.SURE)
            ParticipantsType.NOT_SURE -> view.openParticipantsActivity(potentialParticipantsList, ParticipantsType.NOT_SURE)
        }
    }

    fun clickedOnAttendance(status:Int){
        // Unknown codes also become NOT_ATTENDING: status 5 sends "NotAttending", yet setupButton
        // still receives 5 on success.
        val attendanceStatus = when(status){
            DEFINITELY_GOING -> ATTENDING
            NOT_SURE -> MAYBE
            NOT_GOING -> NOT_ATTENDING
            else -> NOT_ATTENDING
        }
        subscriptions += ChangeEventStatus.execute(ChangeEventAttendanceStatus.Params(event.id, attendanceStatus))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    view.showMain()
                    // The button changes only after the server call succeeds; the participant
                    // lists and counts are not rebuilt.
                    view.setupButton(status)
                },{
                    Timber.e(it)
                    view.showError(it.message)
                })
    }
}

/*
 * Renders the WhatsApp reminder settings for one event as form cards inside a caller's column, and
 * saves them back to the server. The composable owns no state of its own: it reads and writes the
 * MutableState holders passed to the constructor, so the caller keeps them across recompositions.
 * The form appears only once info has loaded and lists at least one group. Save sends a PUT built
 * from the plan and the comma-split answers, then reloads through loadWhatsAppEvent. The send and
 * poll buttons only raise confirmSend or confirmPoll; this class never acts on those flags itself.
 */
package ca.elrilia.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * busy is shared by the save path and every button: it disables Save and makes the send and poll
 * clicks do nothing while a save is running.
 */
class WhatsAppEventSubScreen(private val scope: CoroutineScope, private val client: EventsClient, private val eventId: String, private val info: MutableState<WaEventInfo?>, private val error: MutableState<String?>, private val plan: MutableState<WaPlan>, private val options: MutableState<String>, private val busy: MutableState<Boolean>, private val notice: MutableState<String?>, private val confirmSend: MutableState<Boolean>, private val confirmPoll: MutableState<Boolean>) {

  @Composable
  operator fun invoke(columnScope: ColumnScope) {
    // Reading through these delegates makes the composable recompose when a holder changes; the
    // var ones also write back into the caller's holders.
    val info by this.info
    val error by this.error
    var plan by this.plan
    var options by this.options
    val busy by this.busy
    val notice by this.notice
    var confirmSend by this.confirmSend
    var confirmPoll by this.confirmPoll
    
    
    with(columnScope) {
      // A plain local copy lets the null check below smart-cast it, which the delegated property
      // does not allow.
      val i = info
      
      if (i == null) {
        
        // With no info yet, an error, if one is set, takes the spinner's place.
        if (error != null) ErrorNote(error!!) else CircularProgressIndicator(color = colors.brand)
        
      } else 
      if (i.groups.isEmpty()) {
        Text(
        
          text = "Connect WhatsApp and tick a group first (Hosting, then WhatsApp for groups).",
        
        
          style = sans(16),
        
          color = colors.muted
        )
      } else {
        FormCard("Group") {
          // The field hands back a whole plan value, which replaces the current plan.
          WaGroupField(i.groups, plan) { plan = it }
        }
      
        FormCard("Message") {
          Text(
          
            text = "{group} is who's on, {date} and {day} are when, {name} is the service. In poll answers, {trainers} is the team.",
          
          
            style = sans(12),
          
            color = colors.muted
          )
          
          TextField(
            value = plan.template,
            onValueChange = { plan = plan.copy(template = it) },
            singleLine = false,
            isError = plan.template.isBlank()
          )
        }
      
        FormCard {
          FormToggle("Ask in the group who's trying", plan.poll, null, {
            plan = plan.copy(poll = it)
          })
          
          if (plan.poll) {
            // The text is kept raw here and split only on save, so "Yes, No ,," is sent as ["Yes",
            // "No"].
            TextField(
              value = options,
              onValueChange = { options = it },
              label = {
                Text("The answers - the first is the sensible one")
              },
              singleLine = false,
              isError = false
            )
          }
        }
        
        FormCard("When") {
          // The switch shows the opposite of paused: on means the reminder is not paused.
          FormToggle("Send a reminder in the chat", !plan.paused, null, {
            plan = plan.copy(paused = !it)
          })
          
          if (i.timesStated) {
            LeadTimePicker(plan.leadMinutes, { plan = plan.copy(leadMinutes = it) })
            
            Text(
            
              text = "How long before the slot the reminder goes.",
            
            
              style = sans(12),
            
              color = colors.muted
            )
          } else {
            Text(
            
              text = "This type isn't trained to times, so a reminder would go out under \"(until )\" - a question with no answer. Give it an end time and this asks.",
            
            
              style = sans(12),
            
              color = colors.muted
            )
          }
        }
      
        val tally = i.tally
        if (tally != null) {
        
          FormCard("Poll answers") {
            tally.average?.let { average ->
              Text(
              
                text = "About ${"%.1f".format(average)} people to a slot",
              
              
                style = sans(16)
              )
            }
            
            Text(
            
              text = "${tally.yesCount} across ${tally.answered} ${if (tally.answered == 1) "answer" else "answers"}",
            
              style = sans(12),
            
              color = colors.muted
            )
          }
        }
      
        PrimaryButton(
          if (busy) "Saving" else "Save",
          enabled = !busy && plan.chatId.isNotEmpty() && !plan.template.isBlank(),
          onClick = { onSaveClicked() }
        )
        
        /* Only offered once a plan has been saved. */
        if (i.plan != null) {
          // Once sent for this date, the button stays visible but its click does nothing.
          val send = if (i.state.messageSent) "Already sent for this date" else "Send now"
          
          SecondaryButton(
            send,
            onClick = { 
              if (!i.state.messageSent && !busy) confirmSend = true
            }
          )
        }
        
        /* Only when the saved plan asks with a poll. */
        if (i.plan?.poll == true) {
          SecondaryButton(
            "Send a new poll",
            onClick = { 
              if (!busy) confirmPoll = true
            }
          )
        }
      }
      
      /* Feedback after a save. */
      val n = notice
      
      if (n != null) {
        Text(
        
          text = n,
        
        
          style = sans(16),
        
          color = colors.verified
        )
      }
      
      /* Before the info has loaded, the error is already shown in its place above. */
      val e = error
      
      // The error is shown down here only once info has loaded, because before that it was drawn
      // instead of the spinner.
      if (e != null && info != null) {
        ErrorNote(e)
      }
    }
  }

  private fun onSaveClicked() {
    // Earlier feedback is cleared before the request, so only this save's outcome shows.
    busy.value = true
            error.value = null
            notice.value = null
            scope.launch {
                try {
                    // plan.value and options.value are read when the coroutine runs, not when the
                    // button was pressed.
                    client.send("api/whatsapp/events/$eventId", "PUT", body = obj(
                        "chatId" to plan.value.chatId,
                        "template" to plan.value.template,
                        "leadMinutes" to plan.value.leadMinutes,
                        "poll" to plan.value.poll,
                        "pollOptions" to options.value.split(",").map { it.trim() }.filter { it.isNotEmpty() },
                        "mode" to plan.value.mode,
                        "paused" to plan.value.paused,
                        "wholeSeries" to plan.value.wholeSeries,
                    ))
                    notice.value = "Saved."
                    // Re-read what the server now holds.
                    loadWhatsAppEvent(client, eventId, info, plan, options, error)
                } catch (e: Exception) {
                    // If the reload fails after a good save, "Saved." stays and the error is shown
                    // beside it.
                    error.value = e.message
                } finally {
                    // finally clears busy on both success and failure, which enables the buttons
                    // again.
                    busy.value = false
                }
            }
  }
}

package cn.fenririx.medu.android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import java.io.File

import cn.fenririx.medu.android.data.AppLanguage
import cn.fenririx.medu.android.data.AppPersistedState
import cn.fenririx.medu.android.data.ChatMessage
import cn.fenririx.medu.android.data.ChatRole
import cn.fenririx.medu.android.data.LearningProject
import cn.fenririx.medu.android.data.ProjectSpeechLanguage
import cn.fenririx.medu.android.ui.MeduRootViewModel

/**
 * The Learn tab: the selected project's chat with the AI teacher (text, image, recorded voice),
 * read-aloud and Make Card on each reply. With no project it asks to create one.
 */
@Composable
internal fun LearnScreen(
    appState: AppPersistedState,
    selectedProject: LearningProject?,
    language: AppLanguage,
    viewModel: MeduRootViewModel,
    onCreateProject: () -> Unit,
) {
    if (selectedProject == null) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                language.text("还没有学习项目", "No learning project yet"),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                language.text("创建一个项目，AI 老师会从几个问题开始了解你。", "Create a project and your AI teacher will start with a few questions."),
                color = MutedText,
            )
            Button(onClick = onCreateProject) { Text(language.text("创建项目", "Create Project")) }
        }
        return
    }
    val context = LocalContext.current
    val projectId = selectedProject.id
    var input by rememberSaveable(projectId) { mutableStateOf("") }
    var recording by remember { mutableStateOf(false) }
    val recorder = remember { AudioRecorderController() }
    DisposableEffect(recorder) { onDispose { recorder.release() } }

    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val imageBase64 = uri?.let {
            runCatching {
                context.contentResolver.openInputStream(it)?.use { stream -> Base64.encodeToString(stream.readBytes(), Base64.NO_WRAP) }
            }.getOrNull()
        }
        if (imageBase64 != null) {
            // The typed text goes along as the note for the image.
            viewModel.sendMessage(projectId, input, imageBase64 = imageBase64)
            input = ""
        }
    }
    val permissionRequest = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) recording = recorder.start(context)
    }
    val toggleRecording: () -> Unit = {
        if (recording) {
            recording = false
            recorder.stop()?.let { audio ->
                viewModel.sendMessage(
                    projectId,
                    input,
                    audioBase64 = audio.base64,
                    audioFormat = audio.format,
                    audioDurationMillis = audio.durationMillis,
                )
                input = ""
            }
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            recording = recorder.start(context)
        } else {
            permissionRequest.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
    val speechLanguage = selectedProject.targetSpeechLanguage
        ?: if (language == AppLanguage.English) ProjectSpeechLanguage.English else ProjectSpeechLanguage.Chinese

    val messages = selectedProject.messages
    val listState = rememberLazyListState()
    LaunchedEffect(projectId, messages.size) {
        if (messages.isNotEmpty()) listState.scrollToItem(messages.size)
    }
    Column(modifier = Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            items(messages, key = { it.id }) { message ->
                ChatBubble(
                    message = message,
                    language = language,
                    onSpeak = {
                        viewModel.synthesizeSpeech(message.content, speechLanguage) { bytes ->
                            if (bytes != null) playSpeech(context, bytes)
                        }
                    },
                    onMakeCard = { viewModel.generateCard(projectId, selectedProject.title, message.content) },
                )
            }
            item {
                // The last message being the user's means the teacher's reply is still on its way.
                if (messages.lastOrNull()?.role == ChatRole.User) {
                    Text(language.text("老师正在思考…", "Your teacher is thinking…"), color = MutedText)
                }
            }
        }
        if (recording) {
            Text(
                language.text("正在录音，再点一次麦克风发送", "Recording… tap the mic again to send"),
                color = AppAccent,
                modifier = Modifier.padding(horizontal = 16.dp),
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            val imageLabel = language.text("发送图片", "Send image")
            IconButton(onClick = { imagePicker.launch("image/*") }, modifier = Modifier.semantics { contentDescription = imageLabel }) {
                ImageIcon()
            }
            val micLabel = language.text("录音", "Record voice")
            IconButton(onClick = toggleRecording, modifier = Modifier.semantics { contentDescription = micLabel }) {
                MicIcon()
            }
            OutlinedTextField(
                value = input,
                onValueChange = { input = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text(language.text("向老师提问或回答…", "Ask or answer your teacher…")) },
                maxLines = 4,
            )
            val sendLabel = language.text("发送", "Send")
            IconButton(
                onClick = {
                    viewModel.sendMessage(projectId, input)
                    input = ""
                },
                enabled = input.isNotBlank(),
                modifier = Modifier
                    .background(AppAccent, CircleShape)
                    .semantics { contentDescription = sendLabel },
            ) {
                ArrowUpwardWhiteIcon()
            }
        }
    }
}

@Composable
private fun ChatBubble(
    message: ChatMessage,
    language: AppLanguage,
    onSpeak: () -> Unit,
    onMakeCard: () -> Unit,
) {
    val mine = message.role == ChatRole.User
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 320.dp)
                .background(if (mine) AppAccent else CardBackground, RoundedCornerShape(18.dp))
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            val textColor = if (mine) Color.White else PrimaryText
            if (!message.imageBase64.isNullOrBlank()) {
                Text(language.text("[图片]", "[Image]"), color = textColor, fontWeight = FontWeight.SemiBold)
            }
            if (!message.audioBase64.isNullOrBlank()) {
                val seconds = (message.audioDurationMillis ?: 0L) / 1000
                Text(language.text("[语音 ${seconds} 秒]", "[Voice ${seconds}s]"), color = textColor, fontWeight = FontWeight.SemiBold)
            }
            Text(message.content, color = textColor)
        }
        if (!mine) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                val speakLabel = language.text("朗读", "Read aloud")
                IconButton(onClick = onSpeak, modifier = Modifier.semantics { contentDescription = speakLabel }) {
                    VolumeUpIcon()
                }
                TextButton(onClick = onMakeCard) { Text(language.text("生成卡片", "Make Card")) }
            }
        }
    }
}

/** Plays synthesized speech from a temporary file, which is deleted once playback ends. */
private fun playSpeech(context: Context, bytes: ByteArray) {
    val file = File(context.cacheDir, "medu-speech-${System.currentTimeMillis()}.wav")
    runCatching {
        file.writeBytes(bytes)
        MediaPlayer().apply {
            setDataSource(file.absolutePath)
            setOnCompletionListener {
                it.release()
                file.delete()
            }
            prepare()
            start()
        }
    }.onFailure { file.delete() }
}

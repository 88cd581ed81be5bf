package com.quatadex.agent.ui.main

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewModelScope
import androidx.navigation3.runtime.NavKey
import com.quatadex.agent.data.DataRepository
import com.quatadex.agent.ui.components.DreamMarkdown
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import org.koin.compose.viewmodel.koinViewModel

class MainScreenViewModel(dataRepository: DataRepository) : ViewModel() {
    val uiState: StateFlow<MainScreenUiState> = dataRepository.markdownDemo
        .map<String, MainScreenUiState> { MainScreenUiState.Success(it) }
        .catch { emit(MainScreenUiState.Error(it)) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), MainScreenUiState.Loading)
}

/** The demo markdown screen; [onPush] opens another route. */
@Composable
fun MainScreen(onPush: (NavKey) -> Unit, viewModel: MainScreenViewModel = koinViewModel()) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    Scaffold(topBar = ComposableSingletonsMainScreenKt.topBar) { padding ->
        MainScreenContent(state = state, modifier = Modifier.padding(padding))
    }
}

@Composable
fun MainScreenContent(state: MainScreenUiState, modifier: Modifier = Modifier) {
    when (state) {
        MainScreenUiState.Loading -> Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        is MainScreenUiState.Error -> Text(
            text = state.throwable.message ?: state.throwable.toString(),
            modifier = modifier.padding(16.dp),
        )
        is MainScreenUiState.Success -> Column(modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            ComposableSingletonsMainScreenKt.demoSubtitle(this)
            DreamMarkdown(content = state.markdown, modifier = Modifier.padding(horizontal = 16.dp))
        }
    }
}

package com.quatadex.agent.ui.chat

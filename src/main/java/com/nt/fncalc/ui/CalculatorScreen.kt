package com.nt.fncalc.ui

import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

// Модель данных для валюты (используется для хранения информации о валюте)
data class Currency(
    val name: String,      // Название валюты (например, "Доллар")
    val symbol: String,    // Символ валюты (например, "$")
    val rate: Double       // Курс к рублю (например, 92.0)
)

// Список доступных валют с их курсами
val currencies = listOf(
    Currency("Рубль", "₽", 1.0),          // Рубль (базовая валюта)
    Currency("Доллар", "$", 92.0),        // Доллар
    Currency("Евро", "€", 100.0),         // Евро
    Currency("Биткойн", "₿", 6_000_000.0) // Биткойн (условный курс)
)

// Главная навигация приложения
@Composable
fun MyApp() {
    val navController = rememberNavController()
    
    /**
     * The screen shown first is the "calculator" route, and "html" is only reached through the
     * special expression.
     */
    NavHost(navController, startDestination = "calculator") {
        // Основной экран с калькулятором
        composable("calculator") {
            // Передаем функцию для перехода на HTML экран
            CalculatorScreen(onNavigateToHtml = {
                // При вычислении выражения "1+1+1"
                // переходим на экран с HTML-контентом
                navController.navigate("html")
            })
        }
        // Экран для отображения HTML с сервера
        composable("html") {
            // Back navigation returns to the calculator with its remembered state.
            HtmlScreen()
        }
    }
}

// Главный экран калькулятора
@Composable
fun CalculatorScreen(modifier: Modifier = Modifier, onNavigateToHtml: () -> Unit) {
    // Текущее выражение (например, "1+2")
    var expression by remember { mutableStateOf("0") }
    
    // Режим валютного калькулятора (включен/выключен)
    var currencyMode by remember { mutableStateOf(false) }
    
    // Получаем информацию о текущей конфигурации экрана
    val configuration = LocalConfiguration.current
    val screenHeight = configuration.screenHeightDp.dp
    
    // Вычисляем высоту кнопок (7% от высоты экрана)
    val buttonHeight = screenHeight * 0.07f
    val buttonSpacing = 8.dp  // Отступ между кнопками
    
    // Выбранные валюты (изначально доллар и евро)
    var currencyFrom by remember { mutableStateOf(currencies[1]) }  // Левая (из какой валюты)
    var currencyTo by remember { mutableStateOf(currencies[2]) }    // Правая (в какую валюту)

    Column(
        modifier = modifier
            .fillMaxSize()                      // Заполняем весь экран
            .background(Color(0xFFEFEFF1))      // Серый фон
            .padding(16.dp),                     // Отступы по краям
        verticalArrangement = Arrangement.SpaceBetween,  // Распределяем элементы
        horizontalAlignment = Alignment.Start     // Выравнивание влево
    ) {
        // Область отображения результата
        Box(
            modifier = Modifier
                .weight(1f)                       // Занимает всё доступное пространство
                .fillMaxWidth(),
            contentAlignment = if (currencyMode) Alignment.TopCenter else Alignment.BottomEnd
        ) {
            // In currency mode the raw expression is the source amount, and only the converted
            // value is computed.
            if (currencyMode) {
                // Режим валютного конвертера
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    // Верхняя строка — выбор валюты "из"
                    CurrencyRow(
                        currency = currencyFrom,
                        value = expression,
                        onCurrencyChange = { currencyFrom = it }
                    )
                    Spacer(Modifier.height(12.dp))
                    
                    // Расчет конвертации
                    val value = expression.toDoubleOrNull() ?: 0.0
                    // Both rates are per ruble, so the amount goes through rubles. 100 dollars to
                    // euros is 100 * 92 / 100, which shows as "92.00".
                    val converted = (value * currencyFrom.rate) / currencyTo.rate
                    // Going through the Double's decimal string keeps the rounded value tied to
                    // the digits the Double prints rather than its exact binary value. With
                    // HALF_EVEN, 1 euro to dollars is 100 / 92 = 1.0869..., which shows as "1.09".
                    val convertedStr = BigDecimal(converted.toString())
                        .setScale(2, RoundingMode.HALF_EVEN)
                        .toPlainString()
                    
                    // Нижняя строка — выбор валюты "в"
                    CurrencyRow(
                        currency = currencyTo,
                        value = convertedStr,
                        onCurrencyChange = { currencyTo = it }
                    )
                }
            } else {
                // Обычный режим — отображаем введенное выражение или результат
                Text(
                    text = expression,
                    fontSize = 40.sp,
                    modifier = Modifier
                        .padding(16.dp)
                        .fillMaxWidth(),
                    textAlign = TextAlign.End,
                    color = Color.Black
                )
            }
        }

        // Keeps the display from touching the grid when the display area shrinks.
        Spacer(Modifier.height(buttonSpacing))

        // Сетка с кнопками калькулятора
        CalculatorGrid(
            expression = expression,
            onExpressionChange = { expression = it },
            buttonHeight = buttonHeight,
            buttonSpacing = buttonSpacing,
            onCurrencyClick = { currencyMode = !currencyMode },
            onSpecialExpression = onNavigateToHtml  // Передаем обработчик для спец. выражения
        )
    }
}

// Сетка с кнопками калькулятора
@Composable
fun CalculatorGrid(
    expression: String,
    onExpressionChange: (String) -> Unit,
    buttonHeight: androidx.compose.ui.unit.Dp,
    buttonSpacing: androidx.compose.ui.unit.Dp,
    onCurrencyClick: () -> Unit,
    onSpecialExpression: () -> Unit  // Обработчик для перехода на HTML
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(buttonSpacing),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(buttonSpacing),
            verticalAlignment = Alignment.Top
        ) {
            // Левая часть — основная панель (цифры и операторы)
            Column(
                modifier = Modifier.weight(3f),
                verticalArrangement = Arrangement.spacedBy(buttonSpacing),
                horizontalAlignment = Alignment.Start
            ) {
                // Определяем, какие кнопки куда идут
                val rows = listOf(
                    listOf("(", ")", "%"),      // Скобки и процент
                    listOf("AC", "C", "/"),     // Очистка и деление
                    listOf("7", "8", "9"),      // Цифры
                    listOf("4", "5", "6"),
                    listOf("1", "2", "3"),
                    listOf("0", ".")
                )
                
                // Рисуем каждую строку кнопок
                rows.forEach { row ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(buttonSpacing),
                        verticalAlignment = Alignment.Top
                    ) {
                        row.forEach { label ->
                            // Кнопка ноль занимает 2 колонки
                            val weight = if (label == "0") 2f else 1f
                            CalculatorButton(
                                label = label,
                                modifier = Modifier
                                    .weight(weight)
                                    .height(buttonHeight),
                                onClick = {
                                    onExpressionChange(handleInput(label, expression))
                                }
                            )
                        }
                        // Добавляем пустые места, если в строке меньше кнопок
                        val emptyCells = 3 - row.map { if (it == "0") 2 else 1 }.sum()
                        repeat(emptyCells) {
                            Spacer(Modifier.weight(1f).height(buttonHeight))
                        }
                    }
                }
            }
            
            // Правая часть — кнопки операций (крупнее)
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(buttonSpacing),
                horizontalAlignment = Alignment.Start
            ) {
                // "$€" is never appended to the expression. It only toggles currency mode.
                val opRows = listOf("$€", "*", "-", "+", "=")
                opRows.forEach { op ->
                    // Кнопка "+" занимает 2 строки (высота в 2 раза больше)
                    val rowWeight = if (op == "+") 2f else 1f
                    CalculatorButton(
                        label = op,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(buttonHeight * rowWeight),
                        onClick = {
                            if (op == "$€") {
                                // Toggling keeps the current expression, which becomes the amount
                                // to convert.
                                onCurrencyClick()  // Переключаем режим валют
                            } else if (op == "=") {
                                // Специальный случай: выражение "1+1+1" переходит на HTML
                                if (expression == "1+1+1") {
                                    onSpecialExpression()
                                } else {
                                    // "=" goes through handleInput, which evaluates the expression
                                    // and replaces it with the result.
                                    onExpressionChange(handleInput(op, expression))
                                }
                            } else {
                                onExpressionChange(handleInput(op, expression))
                            }
                        }
                    )
                }
            }
        }
    }
}

// Экран для отображения HTML-контента с API
@Composable
fun HtmlScreen() {
    // Состояния для хранения контента и ошибки
    var htmlContent by remember { mutableStateOf<String?>(null) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    
    // Запускаем загрузку HTML при первом открытии экрана
    LaunchedEffect(Unit) {
        // Any failure, network status included, is shown as text instead of crashing the screen.
        try {
            // Загружаем HTML с сервера
            htmlContent = fetchHtmlFromApi()
        } catch (e: Exception) {
            // The message is shown as is, in place of the spinner.
            errorMessage = e.message  // Сохраняем ошибку
        }
    }
    
    // Отображаем результат или ошибку
    when {
        htmlContent != null -> {
            // WebView для отображения HTML
            AndroidView(
                factory = { context ->
                    WebView(context).apply {
                        // This branch only runs when htmlContent is non-null. The factory runs
                        // once per view, so the page is loaded a single time, with no base URL.
                        loadDataWithBaseURL(null, htmlContent!!, "text/html", "UTF-8", null)
                    }
                },
                modifier = Modifier.fillMaxSize()
            )
        }
        errorMessage != null -> {
            // Если произошла ошибка
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                // The exception message is shown directly, for example the status code of an
                // unsuccessful response.
                Text("Ошибка: $errorMessage", color = Color.Red)
            }
        }
        else -> {
            // Пока загрузка не закончилась — показываем спиннер
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                // Shown until either the content or an error message is set.
                CircularProgressIndicator()
            }
        }
    }
}

// Функция для загрузки HTML с сервера (работает в фоновом потоке)
suspend fun fetchHtmlFromApi(): String = withContext(Dispatchers.IO) {
    // A new client is built for each load, which happens once per screen visit.
    val client = OkHttpClient()
    
    // Создаем запрос к серверу
    val request = Request.Builder()
        // The system property fncalc.contentUrl points the app at another server, e.g. one on this machine.
        .url(System.getProperty("fncalc.contentUrl") ?: "https://webcalc.example/content")
        .addHeader("accept", "text/html")
        .build()
    
    // Выполняем запрос
    client.newCall(request).execute().use { response ->
        if (!response.isSuccessful) throw Exception("Ошибка сети: ${response.code}")
        // A null body is reported as an error. string() reads the whole body, and use closes the
        // response afterwards.
        response.body?.string() ?: throw Exception("Пустой ответ")
    }
}

// Компонент строки для выбора валюты
@Composable
fun CurrencyRow(
    currency: Currency,
    value: String,
    onCurrencyChange: (Currency) -> Unit
) {
    // Each row keeps its own menu state, so opening one menu does not open the other.
    var expanded by remember { mutableStateOf(false) }  // Состояние выпадающего списка
    
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(8.dp))
            .border(1.dp, Color.Gray, RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The Box anchors the menu to the symbol button.
        Box(contentAlignment = Alignment.TopStart) {
            // Кнопка с символом валюты (открывает выпадающее меню)
            TextButton(onClick = { expanded = true }) {
                Text(text = currency.symbol, fontSize = 24.sp)
            }
            
            // Выпадающий список доступных валют
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false }
            ) {
                // Every currency is listed, including the one already picked in the other row, so
                // both rows may show the same currency.
                currencies.forEach { cur ->
                    DropdownMenuItem(
                        text = {
                            Text(text = "${cur.symbol} ${cur.name}")
                        },
                        onClick = {
                            onCurrencyChange(cur)
                            expanded = false
                        }
                    )
                }
            }
        }
        
        Spacer(Modifier.width(16.dp))
        
        // Отображение значения (справа)
        Text(
            text = value,
            fontSize = 24.sp,
            color = Color.Black,
            modifier = Modifier.weight(1f),
            textAlign = TextAlign.End
        )
    }
}

// Кнопка калькулятора
@Composable
fun CalculatorButton(
    label: String,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // Colours are chosen by label text, so a label missing from both lists is drawn as a white
    // digit button.
    val buttonColors = ButtonDefaults.buttonColors(
        containerColor = when (label) {
            "+", "-", "*", "/", "=" -> Color.Black        // Операторы — черные
            "AC", "C", "(", ")", "%", ".", "$€" -> Color(0xFFF5F5F5)  // Спец. кнопки — светло-серые
            else -> Color.White                           // Цифры — белые
        },
        contentColor = when (label) {
            "+", "-", "*", "/", "=" -> Color.White        // Цвет текста операторов — белый
            else -> Color.Black                           // Цвет текста остальных — черный
        }
    )
    
    Button(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        colors = buttonColors
    ) {
        Text(label, fontSize = 20.sp)
    }
}

// Обработка ввода цифр/операторов
fun handleInput(label: String, current: String): String {
    return when (label) {
        "=" -> evaluateExpression(current)      // Вычисляем результат
        "C" -> if (current.length > 1) current.dropLast(1) else "0"  // Стираем последний символ
        "AC" -> "0"                             // Полная очистка
        else -> if (current == "0") label else current + label  // Добавляем символ
    }
}

// Вычисление математического выражения
fun evaluateExpression(expr: String): String {
    // A NaN or infinite result also lands in the catch, because BigDecimal cannot parse "NaN" or
    // "Infinity".
    return try {
        // Замена специальных символов (деление и умножение)
        val cleanExpr = expr.replace("×", "*").replace("÷", "/")
        
        // Вычисление выражения через exp4j
        val result = net.objecthunter.exp4j.ExpressionBuilder(cleanExpr).build().evaluate()
        
        // Округление до 2 знаков после запятой
        BigDecimal(result.toString())
            .setScale(2, RoundingMode.HALF_EVEN)
            .let { bd ->
                // Если дробной части нет, показываем целое число (без .00)
                if (bd.stripTrailingZeros().scale() <= 0)
                    bd.toBigInteger().toString()
                else
                    bd.toPlainString()
            }
    } catch (e: Exception) {
        "Error"  // При ошибке вычисления
    }
}

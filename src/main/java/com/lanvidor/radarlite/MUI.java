/*
 * Picks one of five languages for the app's user-visible text and stores the strings in static
 * fields, so the rest of the program can read them directly. The static initializer fills the
 * fields once, when the class loads, from the JVM default locale's language code. The first two
 * letters of that code select a branch for Portuguese, Russian, Ukrainian, Spanish or a default
 * English branch. Each branch writes the same set of static strings and the first element of the
 * beacon-type name array, then the shared tail derives the two device-selection fields.
 */
package com.lanvidor.radarlite;

import java.util.Locale;

/**
 * Holder of static, mutable strings with no instances; every value here is written by
 * loadLocalizedStrings, not by field initializers, so each field is null until that method has
 * run.
 */
final class MUI {
    static String weakSignal;
    static String lowPowerMode;
    static String normalPowerMode;
    static String lowLatencyMode;
    static String normalLatencyMode;
    static String continueScanning;
    static String stopScanning;
    static String notifyAction;
    static String ignoreAction;
    /**
     * Character array form of selectDevice, built from the same string at the end of
     * loadLocalizedStrings; toCharArray gives a new array on every reload.
     */
    static char[] selectDeviceChars;
    static String permissionDenied;
    static String bluetoothDisabled;
    static String unexpectedErrorHint;
    static String bluetoothErrorTitle;
    /**
     * Set only after the switch, from the local that each branch must assign, so it matches
     * selectDeviceChars.
     */
    static String selectDevice;
    static String stayNearBeacon;
    static String copyright;
    static String radarSettingsPath;
    static String openLinkPrompt;
    static String yes;
    static String no;
    static String warning;
    static String accuracyBatteryWarning;
    static String browserNotFound;
    static String locationOff;
    static String locationRequiredMessage;
    static String radarAccuracy;
    static String deviceDetection;
    static String backgroundNotifications;
    static String batterySaving;
    static String improveAccuracy;
    static String inBackgroundMode;
    static String deviceInRange;
    static String deviceUnreachable;
    static String filterByMacLabel;
    static String filterByTypeLabel;

    /**
     * Slot 0 starts null and is filled by each language branch with that language's word for
     * "all", so the array can serve as a type filter list whose first entry means no filter. The
     * other entries are product and format names and stay the same in every language. The field is
     * final, but its elements are not: the loader writes index 0 in place. This initializer sits
     * above the static block, and Java runs static initializers in text order; moving the block
     * above it would make beaconTypeNames[0] = ... throw NullPointerException.
     */
    static final CharSequence [] beaconTypeNames = new String[] {null, "iBeacon", "EddyStone", "AltBeacon", "Ruuvi", "BeaconX", "Kontakt.io", "BlueMaestro" };

    static {
        // Runs once on class load, so the fields hold text before any other class reads them.
        loadLocalizedStrings();
    }

    /**
     * Reads the current default locale each time it is called, so calling it again after the
     * default locale changes overwrites every field with the new language's text. The switch picks
     * one branch and the two lines after it copy the chosen device-selection text into both of its
     * fields.
     */
    static final void loadLocalizedStrings() {
        // Each key packs two lower-case ASCII letters as high byte and low byte, matching the
        // packing of the locale value below; for example 'p' is 0x70 and 't' is 0x74, giving
        // 0x7074.
        final int LOCALIZED_PT = 'p' << 8 | 't';
        final int LOCALIZED_RU = 'r' << 8 | 'u';
        final int LOCALIZED_UK = 'u' << 8 | 'k';
        final int LOCALIZED_ES = 'e' << 8 | 's';

        // Kept as a local rather than written to the field in each branch, so Java's
        // definite-assignment check rejects any branch that forgets it; the field and char array
        // are then set once from it.
        String localizedSelectDevice;
        // For a locale with no language or a one-letter code the test below yields 0, which
        // matches no case and falls to the default branch.
        final String language = Locale.getDefault().getLanguage();
        // first two letters of the language code, lower-cased and packed into one int
        final int locale = language != null && language.length() > 1 ? ((language.charAt(0) | 0x20) << 8 | language.charAt(1)) | 0x2020 : 0;
        // Example: "ru" gives 0x72 shifted to 0x7200, OR 0x75, OR 0x2020, which is 0x7275, the
        // same as 'r' << 8 | 'u', so the Russian branch runs. Upper-case input "RU" maps to the
        // same value because setting bit 0x20 turns an ASCII upper-case letter into lower case,
        // and OR-ing a bit already set leaves the value unchanged.
        switch (locale) {
        // Every branch must assign localizedSelectDevice and end with break; a missing break would
        // fall into the next language and overwrite these strings with its text.
        case LOCALIZED_PT:
            permissionDenied = "Permissão não concedida";
            bluetoothDisabled = "Bluetooth desativado";
            unexpectedErrorHint = "Erro inesperado. Reiniciar o Bluetooth nas configurações do Android pode ajudar.";
            bluetoothErrorTitle = "Erro inesperado do Bluetooth";
            localizedSelectDevice = "Selecione o dispositivo";
            stayNearBeacon = "Fique perto do beacon";
            copyright = "© ExampleSoft, 2019-2023\nTodos os direitos reservados";
            radarSettingsPath = "Radar > Configurações";
            openLinkPrompt = "Deseja abrir esta ligação?";
            yes = "Sim";
            no = "Não";
            warning = "Atenção!";
            accuracyBatteryWarning = "Se a melhoria da precisão estiver ativada, o uso da bateria aumentará. Deseja continuar?";
            browserNotFound = "Navegador não encontrado";
            locationOff = "Local desativado";
            locationRequiredMessage = "Radar requer Serviços de Localização.\nDeseja ativar o Local?";
            radarAccuracy = "Precisão do Radar";
            deviceDetection = "Detecção de dispositivos";
            backgroundNotifications = "Notificações em Segundo Plano";
            batterySaving = "Reduzir o uso da bateria";
            improveAccuracy = "Melhore a precisão";
            inBackgroundMode = "No fundo";
            deviceInRange = "O dispositivo está dentro do alcance";
            deviceUnreachable = "Dispositivo inacessível";
            filterByMacLabel = "Filtrar por MAC: ";
            filterByTypeLabel = "Filtrar por tipo: ";
            lowPowerMode = "Economia de energia";
            normalPowerMode = "Sem economia de energia";
            lowLatencyMode  = "Baixa latência, alta precisão";
            normalLatencyMode  = "Latência e precisão normais";
            continueScanning = "Continuar o rastreamento";
            stopScanning = "Parar de rastrear";
            notifyAction = "Notificar";
            ignoreAction = "Ignorar";
            weakSignal = "sinal fraco";
            // Fills the filter list's "all" entry; leaving it out in any branch would keep a null
            // first element.
            beaconTypeNames[0] = "Todos";
            break;
        case LOCALIZED_RU:
            permissionDenied = "Разрешение отклонено";
            bluetoothDisabled = "Bluetooth отключен";
            unexpectedErrorHint = "Неожиданная ошибка. Перезапуск Bluetooth в настройках Android может помочь.";
            bluetoothErrorTitle = "Неожиданная ошибка Bluetooth";
            localizedSelectDevice = "Выберите устройство";
            stayNearBeacon = "Держитесь поближе к маяку";
            copyright = "© ExampleSoft, 2019-2023\nВсе права защищены";
            radarSettingsPath = "Radar > Настройки";
            openLinkPrompt = "Хотите открыть эту ссылку?";
            yes = "Да";
            no = "Нет";
            warning = "Внимание!";
            accuracyBatteryWarning = "При повышении точности расход батареи увеличится. Применить?";
            browserNotFound = "Браузер не найден";
            locationOff = "Локация отключена";
            locationRequiredMessage = "Радар опирается на средства локации.\nВключить локацию?";
            radarAccuracy = "Точность радара";
            deviceDetection = "Идентификация устройств";
            backgroundNotifications = "Уведомления в Фоновом Режиме";
            batterySaving = "Энергосбережение батареи";
            improveAccuracy = "Повысить точность";
            inBackgroundMode = "В фоновом режиме";
            deviceInRange = "Устройство в пределах досягаемости";
            deviceUnreachable = "Устройство недоступно";
            filterByMacLabel = "Фильтровать по MAC: ";
            filterByTypeLabel = "Фильтровать по типу: ";
            lowPowerMode = "Экономить заряд батареи";
            normalPowerMode = "Нормальное использование батареи";
            lowLatencyMode = "Низкая задержка, высокая точность";
            normalLatencyMode = "Нормальная задержка и точность";
            continueScanning = "Продолжать отслеживать";
            stopScanning = "Прекратить отслеживать";
            notifyAction = "Уведомлять";
            ignoreAction = "Игнорировать";
            weakSignal = "слабый сигнал";
            beaconTypeNames[0] = "Все";
            break;
        // Selected by the two-letter code uk; several of this branch's strings are written as
        // Unicode escapes, which compile to the same kind of String as the literal text elsewhere.
        case LOCALIZED_UK:
            permissionDenied = "Дозвіл не надано";
            bluetoothDisabled = "Bluetooth відключений";
            unexpectedErrorHint = "Несподівана помилка. Перезапуск Bluetooth в налаштуваннях Android може допомогти.";
            bluetoothErrorTitle = "Несподівана помилка Bluetooth";
            localizedSelectDevice = "Виберіть пристрій";
            stayNearBeacon = "Тримайтеся ближче до маяка";
            copyright = "© ExampleSoft, 2019-2023\nВсі права захищені";
            radarSettingsPath = "Radar > Налаштування";
            openLinkPrompt = "Ви хочете відкрити це посилання?";
            yes = "Так";
            no = "\u041di";
            warning = "Увага!";
            accuracyBatteryWarning = "При підвищенні точності витрата акумулятора збільшиться. Застосувати?";
            browserNotFound = "Браузер не знайдено";
            locationOff = "Розташування вимкнено";
            locationRequiredMessage = "\u0420\u0430\u0434\u0430\u0440 \u0441\u043f\u0438\u0440\u0430\u0454\u0442\u044c\u0441\u044f \u043d\u0430 \u0437\u0430\u0441\u043e\u0431\u0438 \u043b\u043e\u043a\u0430\u0446\u0456\u0457.\n\u0423\u0432i\u043c\u043a\u043d\u0443\u0442\u0438 \u0433\u0435\u043e\u0434\u0430\u043di?";
            radarAccuracy = "Точність радара";
            deviceDetection = "I\u0434\u0435\u043d\u0442\u0438\u0444\u0456\u043a\u0430\u0446\u0456\u044f \u043f\u0440\u0438\u0441\u0442\u0440\u043e\u0457\u0432";
            backgroundNotifications = "Повідомлення у Фоновому Режимі";
            batterySaving = "Енергозбереження батареї";
            improveAccuracy = "Підвищити точність";
            inBackgroundMode = "У фоновому режимі";
            deviceInRange = "Пристрій в межах досяжності";
            deviceUnreachable = "Пристрій недоступний";
            filterByMacLabel = "Фільтр по MAC: ";
            filterByTypeLabel = "Фільтр по типу: ";
            lowPowerMode = "Економне використання батареї";
            normalPowerMode = "Нормальне використання батареї";
            lowLatencyMode = "Низька затримка, висока точність";
            normalLatencyMode = "Нормальна затримка і точність";
            continueScanning = "Продовжувати відстеження";
            stopScanning = "Зупинити відстеження";
            notifyAction = "Повідомляти";
            ignoreAction = "Ігнорувати";
            weakSignal = "слабкий сигнал";
            beaconTypeNames[0] = "Всі";
            break;
        // Same fields as the other branches, so a field added to the class needs one assignment
        // here and in each other branch, or it stays null for that language.
        case LOCALIZED_ES:
            permissionDenied = "Permiso no otorgado";
            bluetoothDisabled = "Bluetooth deshabilitado";
            unexpectedErrorHint = "Error inesperado. Reiniciar Bluetooth en los ajustes de Android podría ayudar.";
            bluetoothErrorTitle = "Error inesperado de Bluetooth";
            localizedSelectDevice = "Seleccione el dispositivo";
            stayNearBeacon = "Permanezca cerca del beacon";
            copyright = "© ExampleSoft, 2019-2023\nTodos los derechos reservados";
            radarSettingsPath = "Radar > Configuración";
            openLinkPrompt = "¿Desea abrir este enlace?";
            yes = "Si";
            no = "No";
            warning = "¡Atención!";
            accuracyBatteryWarning = "Si se activa la mejora de precisión el uso de batería aumentará. ¿Continuar?";
            browserNotFound = "Navegador no encontrado";
            locationOff = "Ubicación desactivada";
            locationRequiredMessage = "Radar requiere Servicios de Ubicación.\n¿Desea activar la Ubicación?";
            radarAccuracy = "Precisión del Radar";
            deviceDetection = "Detección de Dispositivos";
            backgroundNotifications = "Notificaciones en Segundo Plano";
            batterySaving = "Reducir uso de batería";
            improveAccuracy = "Mejorar precisión";
            inBackgroundMode = "En segundo plano";
            deviceInRange = "Dispositivo dentro del alcance";
            deviceUnreachable = "Dispositivo inalcanzable";
            filterByMacLabel = "Filtrar por MAC: ";
            filterByTypeLabel = "Filtrar por tipo: ";
            lowPowerMode = "Ahorro de energía";
            normalPowerMode = "Sin ahorro de energía";
            lowLatencyMode  = "Baja latencia, alta precisión";
            normalLatencyMode = "Latencia y precisión normales";
            continueScanning = "Continuar rastreo";
            stopScanning = "Detener rastreo";
            notifyAction = "Notificar";
            ignoreAction = "Ignorar";
            weakSignal = "señal débil";
            beaconTypeNames[0] = "Todos";
            break;
        // Taken for every language code not listed above, including English, a single-letter code,
        // a missing code and the zero value, so each field gets English text when no other branch
        // matches.
        default:
            permissionDenied = "Permission not granted";
            bluetoothDisabled = "Bluetooth disabled";
            unexpectedErrorHint = "Unexpected error. Restarting Bluetooth in the Android Settings may help.";
            bluetoothErrorTitle = "Unexpected Bluetooth error";
            localizedSelectDevice = "Select the device";
            stayNearBeacon = "Stay close to the beacon";
            copyright = "© ExampleSoft, 2019-2023\nAll rights reserved";
            radarSettingsPath = "Radar > Settings";
            openLinkPrompt = "Do you want to open this link?";
            yes = "Yes";
            no = "No";
            warning = "Warning!";
            accuracyBatteryWarning = "If you request higher accuracy the battery usage will increase. Are you sure?";
            browserNotFound = "Browser not found";
            locationOff = "Location off";
            locationRequiredMessage = "Radar requires Location Services.\nWould you like to turn Location on?";
            radarAccuracy = "Radar Accuracy";
            deviceDetection = "Device Detection";
            backgroundNotifications = "Notifications in the Background";
            batterySaving = "Battery saving";
            improveAccuracy = "Improve accuracy";
            inBackgroundMode = "In background mode";
            deviceInRange = "The device is within range";
            deviceUnreachable = "The device is unreachable";
            filterByMacLabel = "Filter by MAC: ";
            filterByTypeLabel = "Filter by type: ";
            lowPowerMode = "Low battery usage";
            normalPowerMode = "Normal battery usage";
            lowLatencyMode = "Low latency, high accuracy";
            normalLatencyMode = "Normal latency and accuracy";
            continueScanning = "Continue scanning";
            stopScanning = "Stop scanning";
            notifyAction = "Notify";
            ignoreAction = "Ignore";
            weakSignal = "weak signal";
            // The English word for the unfiltered entry at index 0 of beaconTypeNames.
            beaconTypeNames[0] = "All";
            break;
        }
        // Done after the switch so one copy of this step serves all five branches.
        selectDevice = localizedSelectDevice;
        // The array is built from the same local, so it always holds the same characters as
        // selectDevice after a load.
        selectDeviceChars = localizedSelectDevice.toCharArray();
    }
}

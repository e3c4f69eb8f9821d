package com.dordabex.letters;

/**
 * Идентификаторы ресурсов приложения.
 */
public final class R {
    private R() { }

    // ----- Цвета -----
    public static final class color {
        private color() { }
        // aapt always gives type 0x01 to attr, so the colour type comes after string and style.
        public static int app_bg = 0x7f070000;
    }

    // ----- Иконки -----
    public static final class drawable {
        private drawable() { }
        public static int ic_launcher_background = 0x7f020001;
        public static int ic_launcher_foreground = 0x7f020002;
    }

    // ----- Иконки лаунчера -----
    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher = 0x7f030000;
    }

    // ----- Ресурсы озвучки (голоса eugene и xenia) -----
    public static final class raw {
        private raw() { }

        // ===== Общие знаки и кнопки =====
        public static int eugene_dot           = 0x7f040005; // точка
        public static int xenia_dot            = 0x7f04002F;
        public static int eugene_attention     = 0x7f040001;
        public static int xenia_attention      = 0x7f04002B;
        public static int eugene_question      = 0x7f040014; // вопрос
        public static int xenia_question       = 0x7f04003E;
        public static int eugene_enter         = 0x7f040008; // "ввод"
        public static int xenia_enter          = 0x7f040032;
        public static int eugene_space         = 0x7f040019; // пробел
        public static int xenia_space          = 0x7f040043;
        public static int eugene_zpt           = 0x7f040026; // запятая
        public static int xenia_zpt            = 0x7f040050;

        // ===== Л, Н, М =====
        public static int xenia_l              = 0x7f040038; // л
        public static int eugene_l             = 0x7f04000E;
        public static int xenia_n              = 0x7f04003B; // н
        public static int eugene_n             = 0x7f040011;
        public static int xenia_m              = 0x7f040039; // м
        public static int eugene_m             = 0x7f04000F;

        // ===== Гласные и й =====
        public static int eugene_a             = 0x7f040000;
        public static int xenia_a              = 0x7f04002A;

        public static int eugene_e             = 0x7f040006;
        public static int xenia_e              = 0x7f040030;

        public static int eugene_ee            = 0x7f040007; // э
        public static int xenia_ee             = 0x7f040031;

        public static int eugene_o             = 0x7f040012;
        public static int xenia_o              = 0x7f04003C;

        public static int eugene_u             = 0x7f04001D;
        public static int xenia_u              = 0x7f040047;

        public static int eugene_yi            = 0x7f040021; // ы
        public static int xenia_yi             = 0x7f04004B;

        public static int eugene_i             = 0x7f04000B; // и
        public static int xenia_i              = 0x7f040035;

        public static int eugene_y             = 0x7f04001F; // й
        public static int xenia_y              = 0x7f040049;

        public static int eugene_ya            = 0x7f040020; // я
        public static int xenia_ya             = 0x7f04004A;

        public static int eugene_yo            = 0x7f040022; // ё
        public static int xenia_yo             = 0x7f04004C;

        public static int eugene_yu            = 0x7f040023; // ю
        public static int xenia_yu             = 0x7f04004D;

        // ===== Согласные =====
        // Б
        public static int eugene_b             = 0x7f040002;
        public static int xenia_b              = 0x7f04002C;

        // П
        public static int eugene_p             = 0x7f040013;
        public static int xenia_p              = 0x7f04003D;

        // В
        public static int eugene_v             = 0x7f04001E;
        public static int xenia_v              = 0x7f040048;

        // Ф
        public static int eugene_f             = 0x7f040009;
        public static int xenia_f              = 0x7f040033;

        // Г
        public static int eugene_g             = 0x7f04000A;
        public static int xenia_g              = 0x7f040034;

        // К
        public static int eugene_k             = 0x7f04000C;
        public static int xenia_k              = 0x7f040036;

        // Д
        public static int eugene_d             = 0x7f040004;
        public static int xenia_d              = 0x7f04002E;

        // Т
        public static int eugene_t             = 0x7f04001A;
        public static int xenia_t              = 0x7f040044;

        // Р
        public static int eugene_r             = 0x7f040015;
        public static int xenia_r              = 0x7f04003F;

        // ===== Свистящие, шипящие и Х =====
        public static int eugene_s             = 0x7f040016; // С
        public static int xenia_s              = 0x7f040040;

        public static int eugene_sh            = 0x7f040017; // Ш
        public static int xenia_sh             = 0x7f040041;

        public static int eugene_shch          = 0x7f040018; // Щ
        public static int xenia_shch           = 0x7f040042;

        public static int eugene_z             = 0x7f040024; // З
        public static int xenia_z              = 0x7f04004E;

        public static int eugene_zh            = 0x7f040025; // Ж
        public static int xenia_zh             = 0x7f04004F;

        public static int eugene_ch            = 0x7f040003; // Ч
        public static int xenia_ch             = 0x7f04002D;

        public static int eugene_ts            = 0x7f04001B; // Ц
        public static int xenia_ts             = 0x7f040045;

        public static int eugene_kh            = 0x7f04000D; // Х
        public static int xenia_kh             = 0x7f040037;

        // ===== Знаки =====
        public static int xenia_myagkiy_znak   = 0x7f04003A; // ь
        public static int eugene_myagkiy_znak  = 0x7f040010;

        public static int xenia_tverdyi_znak   = 0x7f040046; // ъ
        public static int eugene_tverdyi_znak  = 0x7f04001C;

        // ===== Лицензии =====
        public static int license_apache_2_0   = 0x7f040027;
        public static int license_cc_by_nc     = 0x7f040028;
        public static int license_mit          = 0x7f040029;
    }

    // ----- Строки/тексты интерфейса -----
    public static final class string {
        private string() { }

        // Общие кнопки/значения
        public static int accept_button                 = 0x7f050000;
        public static int close_button                  = 0x7f050005;
        public static int clear_confirm_button          = 0x7f050003;
        public static int clear_confirm_title           = 0x7f050004;
        public static int help_button                   = 0x7f050022;
        public static int help_about                    = 0x7f050021;
        public static int help_site                     = 0x7f050027;
        public static int help_guide                    = 0x7f050024;
        public static int help_license                  = 0x7f050025;
        public static int licenses_texts                = 0x7f05002E;
        public static int help_licenses                 = 0x7f050026;
        public static int help_terms                    = 0x7f050028;
        public static int help_description              = 0x7f050023;
        public static int help_version                  = 0x7f050029;

        public static int app_name                      = 0x7f050001;

        // Предупреждения/соглашения
        public static int terms_title                   = 0x7f050043;
        public static int terms_data_title              = 0x7f05003E;
        public static int terms_data                    = 0x7f05003D;
        public static int terms_extra_title             = 0x7f050041;
        public static int terms_extra                   = 0x7f050040;
        public static int terms_license                 = 0x7f050042;
        public static int terms_dev                     = 0x7f05003F;
        public static int terms_accept                  = 0x7f05003C;

        public static int licenses_title                = 0x7f05002F;
        public static int licenses_parties              = 0x7f05002D;

        // Клавиатура
        public static int key_backspace                 = 0x7f05002A;
        public static int key_space                     = 0x7f05002C;
        public static int key_enter                     = 0x7f05002B;

        // Самоучитель
        public static int guide_title                   = 0x7f050020;
        public static int guide_section_buttons         = 0x7f050018;
        public static int guide_btn_sound_name          = 0x7f050011;
        public static int guide_btn_sound_text          = 0x7f050012;
        public static int guide_btn_settings_name       = 0x7f05000F;
        public static int guide_btn_settings_text       = 0x7f050010;
        public static int guide_btn_clear_name          = 0x7f050007;
        public static int guide_btn_clear_text          = 0x7f050008;
        public static int guide_btn_play_name           = 0x7f05000D;
        public static int guide_btn_play_text           = 0x7f05000E;
        public static int guide_btn_stress_name         = 0x7f050013;
        public static int guide_btn_stress_text         = 0x7f050014;
        public static int guide_btn_help_name           = 0x7f05000B;
        public static int guide_btn_help_text           = 0x7f05000C;
        public static int guide_btn_exit_name           = 0x7f050009;
        public static int guide_btn_exit_text           = 0x7f05000A;
        public static int guide_section_reading         = 0x7f05001A;
        public static int guide_reading_text            = 0x7f050016;
        public static int guide_section_settings        = 0x7f05001C;
        public static int guide_settings_text           = 0x7f05001E;
        public static int guide_section_keyboard        = 0x7f050019;
        public static int guide_keyboard_text           = 0x7f050015;
        public static int guide_section_stress          = 0x7f05001D;
        public static int guide_stress_text             = 0x7f05001F;
        public static int guide_section_save            = 0x7f05001B;
        public static int guide_save_text               = 0x7f050017;

        // Состояния и действия кнопок
        public static int clear_button                  = 0x7f050002;
        public static int exit_button                   = 0x7f050006;
        public static int play_all_button               = 0x7f050030;
        public static int stop_all_button               = 0x7f050039;
        public static int stress_button_on              = 0x7f05003B;
        public static int stress_button_off             = 0x7f05003A;
        public static int sound_button_on               = 0x7f050038;
        public static int sound_button_off              = 0x7f050037;
        public static int settings_button               = 0x7f050032;

        // Настройки
        public static int settings_title                = 0x7f050035;
        public static int settings_word_volume          = 0x7f050036;
        public static int settings_auto_space           = 0x7f050031;
        public static int settings_cache_size           = 0x7f050033;
        public static int settings_clear_cache          = 0x7f050034;

        public static int tts_speaker_title             = 0x7f050045;
        public static int tts_speaker_eugene            = 0x7f050044;
        public static int tts_speaker_xenia             = 0x7f050046;
    }

    // ----- Стили -----
    public static final class style {
        private style() { }
        public static int AppTheme = 0x7f060000;
    }
}
